/*
 * A password EditText that adds one input filter, run after any filters the layout set, that
 * discards an insertion made of a single space or a single newline. Every constructor calls
 * initFilters after super, so the layout's filters are already in place to be kept.
 */
package com.zz.sdk2.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.AttributeSet;
import android.widget.EditText;

import java.util.Arrays;

/**
 * 说明:去除密码框的空格
 */
@SuppressLint("AppCompatCustomView")
public class PasswordEditText extends EditText {
    public PasswordEditText(Context context) {
        super(context);
        initFilters();
    }

    public PasswordEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFilters();
    }

    public PasswordEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initFilters();
    }

    /**
     * 如果是换行或空格，则设置为""。否则保留输入。
     */
    private void initFilters() {
        // Filters the layout set, such as a maximum length, are kept.
        InputFilter[] kept = getFilters();
        // The copy has one extra slot, so existing filters such as a maximum length still run
        // before the new one.
        InputFilter[] filters = Arrays.copyOf(kept, kept.length + 1);
        filters[kept.length] = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                                       int dstart, int dend) {
                // Only an insertion that is exactly " " or "\n" is dropped; a pasted "a b" keeps
                // its space.
                if (source.toString().equals(" ") || source.toString().contentEquals("\n")) 
                    return "";
                return null;
            }
        };
        setFilters(filters);
    }

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		// Only delegates to the default focus handling.
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
	}
}
