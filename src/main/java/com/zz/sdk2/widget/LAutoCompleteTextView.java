package com.zz.sdk2.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

/**
 * 可通过{@link #showAllSuggestions()}一键显示所有下拉数据的AutoCompleteTextView
 */
public class LAutoCompleteTextView extends AutoCompleteTextView {
	private boolean forceFilter = false;
	private CharSequence lastFilterText;

	public LAutoCompleteTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LAutoCompleteTextView(Context context, AttributeSet attrs,
			int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public LAutoCompleteTextView(Context ctx) {
		super(ctx);
	}

	public void showAllSuggestions() {
		// Without an adapter (no saved account) there is nothing to list, and no filter to run.
		if (getAdapter() == null)
			return;
		forceFilter = true;// performFiltering的第一个参数 text = "" 不够去显示下拉框的所有数据
		// forceFilter 在 enoughToFilter 中使用
		if (lastFilterText != "")
			performFiltering("", 0);// forceFilter is reset in onFilterComplete
		else {
			showDropDown();
			forceFilter = false;
		}
	}

	public void onFilterComplete(int count) {
		// Filtering ends after performFiltering returns: the list that showAllSuggestions asked for
		// shows then, and only then does filtering go back to the normal threshold.
		super.onFilterComplete(count);
		if (forceFilter && count > 0)
			showDropDown();
		forceFilter = false;
	}

	public boolean enoughToFilter() {
		// forceFilter lets empty text pass the threshold check while showAllSuggestions runs.
		return super.enoughToFilter() || forceFilter;
	}

	protected void performFiltering(CharSequence text, int keyCode) {
		super.performFiltering(text, keyCode);
		// Recorded after filtering, so showAllSuggestions sees the text from the previous call.
		lastFilterText = text;
	}

	private Drawable dropDownBackgroundDrawable;
	private int dropDownBackgroundResId;

	public void setDropDownBackgroundDrawable(Drawable d) {
		super.setDropDownBackgroundDrawable(d);
		// Each setter clears the other's value, so showDropDown reapplies only the most recent
		// background.
		dropDownBackgroundResId = 0;
		dropDownBackgroundDrawable = d;
	}

	public void setDropDownBackgroundResource(int id) {
		super.setDropDownBackgroundResource(id);
		dropDownBackgroundResId = id;
		dropDownBackgroundDrawable = null;
	}

	public void showDropDown() {
		super.showDropDown();
		// The stored background is applied again after the popup has been shown.
		if (dropDownBackgroundResId != 0)
			super.setDropDownBackgroundResource(dropDownBackgroundResId);
		else if (dropDownBackgroundDrawable != null)
			super.setDropDownBackgroundDrawable(dropDownBackgroundDrawable);
	}
}
