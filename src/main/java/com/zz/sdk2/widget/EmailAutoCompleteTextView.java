/*
 * An email-entry AutoCompleteTextView whose dropdown offers the typed name joined to each of a
 * fixed list of domain suffixes. performFiltering filters the suffix list by the "@" part of the
 * text only. SuffixAdapter puts the typed name in front of each suffix, and replaceText joins the
 * chosen suffix onto that name. A right clear icon shows while the field is focused and not empty.
 * On focus loss the text is checked against an address pattern, and a toast shows either an image
 * or a message at the top.
 */
package com.zz.sdk2.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zz.sdk2.R;

import java.util.Arrays;

@SuppressLint("AppCompatCustomView")
public class EmailAutoCompleteTextView extends AutoCompleteTextView implements
		TextWatcher
{
	/**
	 * Taken from the layout's right drawable if one is set, else the default resource. Bounds are
	 * set once in init because setCompoundDrawables draws with the drawable's existing bounds.
	 */
	private Drawable clearIcon;
	private String[] suffixes = new String[] { "@gmail.com", "@outlook.com",
			"@Yahoo.com", "@Hotmail.com", };
	public EmailAutoCompleteTextView(Context ctx) {
		super(ctx);
		init(ctx);
	}

	public EmailAutoCompleteTextView(Context ctx, AttributeSet attrs) {
		// Passes editTextStyle as the default style so that the three-argument constructor runs
		// init exactly once.
		this(ctx, attrs, android.R.attr.editTextStyle);

	}

	public EmailAutoCompleteTextView(Context ctx, AttributeSet attrs, int defStyle) {
		super(ctx, attrs, defStyle);
		init(ctx);
	}

	private void initFilters(){
		// Filters the layout set, such as a maximum length, are kept.
		InputFilter[] kept = getFilters();
		InputFilter[] filters = Arrays.copyOf(kept, kept.length + 1);
		// Drops an insertion that is exactly one space or one newline; anything longer, such as a
		// paste, passes through.
		filters[kept.length] = new InputFilter() {
			@Override
			public CharSequence filter(CharSequence source, int start, int end,
                                       Spanned dest, int dstart, int dend) {
				if (source.toString().equals(" ") || source.toString().contentEquals("\n"))
					return "";
				return null;
			}
		};
		setFilters(filters);
	}
	private void init(final Context context) {
		clearIcon = getCompoundDrawables()[2];
		if (clearIcon == null) {
			clearIcon = getResources().getDrawable(
					R.drawable.com_zz_sdk_del_default);
		}
		clearIcon.setBounds(0, 0, clearIcon.getIntrinsicWidth(),
				clearIcon.getIntrinsicHeight());
		setClearIconVisible(false);
		addTextChangedListener(this);
		setDropDownBackgroundResource(R.color.com_zzsdk2_find_hint);
		// Fixed dropdown height of 300 pixels.
		setDropDownHeight(300);
		setAdapter(new SuffixAdapter(context, R.layout.jar_zzsdk2_auto_complete_item, suffixes));
		// One typed character is enough to start filtering.
		setThreshold(1);
		initFilters();
		setOnFocusChangeListener((new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// onTextChanged reads this flag, so edits made while unfocused never show the
				// icon.
				focused = hasFocus;
				if (hasFocus) {
					setClearIconVisible(getText().length() > 0);
					String s = getText().toString();
					if (!"".equals(s)) {
						// Filtering again on focus gain reopens the dropdown for text that is
						// already there.
						performFiltering(s, 0);
					}
				} else {
					setClearIconVisible(false);
					String s = ((EmailAutoCompleteTextView) v).getText().toString();
					Toast toast;
					if (s != null&&s.matches("^[a-zA-Z0-9_]+(\\.[a-zA-Z0-9_]+)*@[a-zA-Z0-9]+(\\.[a-zA-Z0-9]+)+$")) {
						toast = new Toast(context);
						ImageView imageView = new ImageView(context);
						imageView.setBackgroundResource(R.drawable.jar_zzsdk2_ico_refund_success);
						toast.setView(imageView);
					}else{
						toast = Toast.makeText(context, "邮件地址格式不正确", Toast.LENGTH_SHORT);
						toast.setGravity(Gravity.TOP, 0, 50);
					}
					toast.show();
				}
			}
		}));
	}

	private void setClearIconVisible(boolean visible) {
		// Keeps the left, top and bottom drawables and swaps only the right one.
		Drawable right = visible ? clearIcon : null;
		setCompoundDrawables(getCompoundDrawables()[0],
				getCompoundDrawables()[1], right, getCompoundDrawables()[3]);

	}

	public boolean focused;

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		if (focused) {
			setClearIconVisible(length() > 0);
		}
		// super keeps AutoCompleteTextView's own text handling, which drives the dropdown.
		super.onTextChanged(s, start, before, count);
	}

	public boolean onTouchEvent(MotionEvent event) {
		if (getCompoundDrawables()[2] != null) {
			// Clears on any action, not only ACTION_UP, when X falls in the icon strip between
			// total and plain right padding. Y is not checked.
			boolean touchable = event.getX() > (getWidth()
					- getTotalPaddingRight())
					&& (event.getX() < ((getWidth() - getPaddingRight())));
			if (touchable) {
				this.setText("");
			}
		}
		return super.onTouchEvent(event);
	}

	private class SuffixAdapter extends ArrayAdapter<String> {

		public SuffixAdapter(Context context, int resource, String[] objects) {
			super(context, resource, objects);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.jar_zzsdk2_auto_complete_item,
						null);
			}
			TextView tv = (TextView) convertView.findViewById(R.id.tv);
			String text = getText().toString();
			int index = text.indexOf("@");
			if (index != -1) {
				text = text.substring(0, index);
			}
			tv.setText(text + getItem(position));
			return convertView;
		}
	}

	/**
	 * 只用 @ 及其后的部分过滤后缀列表
	 */
	@Override
	protected void performFiltering(CharSequence text, int keyCode) {
		String mailText = text.toString();
		int atIndex = mailText.indexOf("@");
		// Examples: "tom" filters by "@" and lists all four suffixes; "tom!" closes the dropdown;
		// "tom@ya" filters by "@ya" and keeps "@Yahoo.com".
		if (atIndex == -1) {
			// 当@字符没出现前，仍然保持下拉框的弹出，过滤字符为@即显示所有suffixes中的选项
			if (mailText.matches("^[a-zA-Z0-9_]+$")) {
				mailText = "@";// 确保匹配到第一位就会显示列表
			} else {
				dismissDropDown();// 特殊字符不弹出下拉框
				return;
			}
		} else {
			mailText = mailText.substring(atIndex);
		}
		super.performFiltering(mailText, keyCode);
	}

	/**
	 * 用选中的后缀替换输入中@及其后的部分
	 */
	@Override
	protected void replaceText(CharSequence text) {
		String editText = getText().toString();
		int index = editText.indexOf("@");
		if (index != -1) {
			editText = editText.substring(0, index);
		}
		super.replaceText(editText + text);
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void afterTextChanged(Editable s) {

	}



}
