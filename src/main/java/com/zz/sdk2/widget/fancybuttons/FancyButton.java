/*
 * A plain Button subclass with no added behaviour; its two constructors let it be built in code
 * and inflated from XML layouts.
 */
package com.zz.sdk2.widget.fancybuttons;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * The SDK's button, used in layouts (the SMS-code buttons count down on it).
 */
public class FancyButton extends Button {

	public FancyButton(Context context) {
		super(context);
	}

	public FancyButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
