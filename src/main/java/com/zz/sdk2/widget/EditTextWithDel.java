/*
 * An EditText that shows a clear icon at its right end only while it has focus and holds text; a
 * tap near that icon empties it. initView builds the icon once from a bitmap resource scaled to
 * 15dp tall. It also registers a watcher that updates the icon after each edit, and adds an input
 * filter that drops single-space or newline inserts. onFocusChanged shows or hides the icon as
 * focus changes.
 */
package com.zz.sdk2.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

import com.zz.sdk2.R;
import com.zz.sdk2.util.ToastUtil;

import java.util.Arrays;

@SuppressLint("AppCompatCustomView")
public class EditTextWithDel extends EditText implements
		android.text.TextWatcher {
	/**
	 * Right compound drawable built in initView. onTouchEvent reads slot 2 of
	 * getCompoundDrawables() to see whether it is on screen.
	 */
	private Drawable clearIcon;
	private OnFocusStateListener focusListener = null;

	public EditTextWithDel(Context context) {
		super(context);
		initView();
	}

	public EditTextWithDel(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	public EditTextWithDel(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	private void initView() {

		Bitmap source = BitmapFactory.decodeResource(getResources(), R.drawable.com_zz_sdk_del_default);
		int width = source.getWidth();
		int height = source.getHeight();
		// scale the clear icon to a height of 15dp
		float scale = ToastUtil.dip2px(getContext(), 15)/(float)(height);
		Matrix matrix = new Matrix();
		matrix.postScale(scale, scale);
		// Both axes use the same factor, so the aspect ratio is kept. Example: a 60px-tall source
		// with 15dp = 45px gives scale 0.75, so a 60x60 source becomes 45x45.
		Bitmap bitmap = Bitmap.createBitmap(source, 0, 0, width, height, matrix, true);

		clearIcon = new BitmapDrawable(getResources(), bitmap);


		// Runs after every edit, including the setText("") from a clear tap, so emptying the field
		// also hides the icon.
		EditTextWithDel.this
				.addTextChangedListener(new TextWatcher() {

					@Override
					public void onTextChanged(CharSequence s, int start,
                                              int before, int count) {

					}

					@Override
					public void beforeTextChanged(CharSequence s, int start,
                                                  int count, int after) {

					}

					@Override
					public void afterTextChanged(Editable s) {
						updateClearIcon();
					}
				});
		// Starts hidden; the icon first appears after an edit or a focus gain.
		hideClearIcon();
		// Filters the layout set, such as a maximum length, are kept.
		InputFilter[] kept = getFilters();
		InputFilter[] filters = Arrays.copyOf(kept, kept.length + 1);
		// Rejects an insertion only when its whole source is exactly one space or one newline, by
		// returning "". Returning null keeps the input. A pasted "a b" passes, because its source
		// is not a lone space.
		filters[kept.length] = new InputFilter() {

			@Override
			public CharSequence filter(CharSequence source, int start, int end,
                                       Spanned dest, int dstart, int dend) {
				if (source.toString().equals(" ") || source.toString().contentEquals("\n"))
					return "";
				return null;
			}
		};
		// setFilters replaces the whole array, so the copy carries the earlier filters along with
		// the new last entry.
		setFilters(filters);
	}

	private void updateClearIcon() {
		// The icon needs at least one character and focus. Deleting the last character, or losing
		// focus, removes it.
		if (EditTextWithDel.this.length() < 1 || !hasFocus()) {
			EditTextWithDel.this.setCompoundDrawablesWithIntrinsicBounds(null, null,
					null, null);
		} else {
			EditTextWithDel.this.setCompoundDrawablesWithIntrinsicBounds(null, null,
					clearIcon, null);
		}
	}

	public void hideClearIcon() {
		// Clears all four compound drawables, not just the right one.
		EditTextWithDel.this.setCompoundDrawablesWithIntrinsicBounds(null, null,
				null, null);
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		// Splits on single spaces and rejoins, then moves the caret to the edit's start. Example:
		// "ab cd" becomes "abcd".
		if (s.toString().contains(" ")) {
			String[] parts = s.toString().split(" ");
			String joined = "";
			for (int i = 0; i < parts.length; i++) {
				joined += parts[i];
			}
			setText(joined);
			EditTextWithDel.this.setSelection(start);
		}
	}

	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction,
			Rect previouslyFocusedRect) {
		// The icon is set before super runs. Gaining focus with empty text leaves it hidden until
		// the first edit.
		if (!focused) {
			EditTextWithDel.this.setCompoundDrawablesWithIntrinsicBounds(null,
					null, null, null);
		} else {

			if (EditTextWithDel.this.length() > 0) {
				EditTextWithDel.this.setCompoundDrawablesWithIntrinsicBounds(
						null, null, clearIcon, null);
			}
		}
		if (focusListener != null) {
			focusListener.onFocusStateChanged(focused);
		}
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only ACTION_UP can clear the text. The event still goes to super, so normal cursor
		// handling happens either way.
		if (this.clearIcon != null) {
			int actionX = (int) event.getX();
			int actionY = (int) event.getY();
			if (event.getAction() == MotionEvent.ACTION_UP) {
				if (getCompoundDrawables()[2] != null) {
					// Hit box: from 10dp left of the right padding to the right edge, vertically
					// centred with the icon height plus 10dp. Example: width 300, total right
					// padding 40 and 10dp = 30px give hitLeft 230; icon height 45 gives hitHeight
					// 75; view height 100 gives hitTop 12. So a tap at (250, 50) clears the text.
					int hitLeft = getWidth() - getTotalPaddingRight() - ToastUtil.dip2px(getContext(),10);
					int hitHeight = ToastUtil.dip2px(getContext(),10) + getCompoundDrawables()[2].getBounds().height();
					int hitTop = (getHeight() - hitHeight)/2;
					boolean touchable = (actionX > hitLeft ) && (actionX < getWidth()) ;
					touchable &= (actionY > hitTop) && (actionY < hitTop + hitHeight);
					if (touchable) {
						EditTextWithDel.this.setText("");
					}
				}
			}
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Callback that receives the new focus state from onFocusChanged.
	 */
	public interface OnFocusStateListener {
		public void onFocusStateChanged(boolean focused);
	}
}
