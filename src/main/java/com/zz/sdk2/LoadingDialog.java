/*
 * Shows a progress dialog built in code, with an optional text and an optional Cancel button. When
 * a cancel text is given, the button shows a 3-second countdown driven by a main-thread Handler.
 * When the countdown reaches zero the timeout listener fires once. Cancelling calls the
 * CancelCallback first and then the normal Dialog cancel. onStart starts the countdown and onStop
 * removes it, and the remaining seconds are kept between the two.
 */
package com.zz.sdk2;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zz.sdk2.util.ToastUtil;

/**
 * A spinner with a text. With a cancel text it also shows a Cancel button and, a few seconds after
 * it is shown, fires its OnTimeoutListener once (auto-login: the work starts unless cancelled).
 */
public class LoadingDialog extends Dialog {

    public interface CancelCallback {
        void onCancel();
    }

    public interface OnTimeoutListener {
        void onTimeout();
    }

    private static final int COUNTDOWN_SECONDS = 3;

    /**
     * Bound to the main looper so that tick always touches the button on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Button cancelButton;
    private String cancelText;
    /**
     * Kept across onStop and onStart, so a hidden dialog resumes its countdown where it stopped.
     * At 0 it never restarts, which makes the timeout fire at most once.
     */
    private int secondsLeft = COUNTDOWN_SECONDS;
    private CancelCallback cancelCallback;
    private OnTimeoutListener timeoutListener;

    /**
     * With a count of 3 the button reads "Cancel (3)" when shown, "Cancel (2)" after 1 s and
     * "Cancel (1)" after 2 s. After 3 s it reads "Cancel", the count is 0 and onTimeout fires
     * without the task being posted again.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            secondsLeft--;
            if (secondsLeft > 0) {
                cancelButton.setText(cancelText + " (" + secondsLeft + ")");
                handler.postDelayed(this, 1000);
                return;
            }
            cancelButton.setText(cancelText);
            if (timeoutListener != null) {
                timeoutListener.onTimeout();
            }
        }
    };

    public LoadingDialog(Context context) {
        // The default spinner text with no Cancel button.
        this(context, context.getString(R.string.jar_loading_tip), null);
    }

    public LoadingDialog(Context context, String message) {
        this(context, message, null);
    }

    /** kind 1: Facebook auto-login, 2: Google auto-login. */
    public LoadingDialog(Context context, String cancelText, int kind) {
        // The provider name becomes the label and cancelText enables the countdown. Any kind other
        // than 1 or 2 gives no label.
        this(context, kind == 1 ? "Facebook" : kind == 2 ? "Google" : null, cancelText);
    }

    /** A null cancelText gives no Cancel button and no countdown. */
    public LoadingDialog(Context context, String text, String cancelText) {
        super(context);
        // Has to come before setContentView, because window features cannot be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCanceledOnTouchOutside(false);
        int pad = ToastUtil.dip2px(context, 16);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setPadding(pad, pad, pad, pad);
        root.addView(new ProgressBar(context));
        // A null or empty text adds no label, leaving only the spinner.
        if (!TextUtils.isEmpty(text)) {
            TextView tv = new TextView(context);
            tv.setText(text);
            tv.setGravity(Gravity.CENTER);
            tv.setPadding(0, pad / 2, 0, 0);
            root.addView(tv);
        }
        // Without a cancel text the button and its text stay null, and onStart then never posts
        // tick.
        if (cancelText != null) {
            this.cancelText = cancelText;
            cancelButton = new Button(context);
            // Starts at the full count, so the first tick shows one less.
            cancelButton.setText(cancelText + " (" + COUNTDOWN_SECONDS + ")");
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Goes through the overridden cancel, so the callback runs as well.
                    cancel();
                }
            });
            root.addView(cancelButton);
        }
        setContentView(root);
    }

    public void setCancelCallback(CancelCallback callback) {
        this.cancelCallback = callback;
    }

    public void setOnTimeoutListener(OnTimeoutListener listener) {
        this.timeoutListener = listener;
    }

    /** Stops the work through the callback, then lets Dialog fire its OnCancelListener. */
    @Override
    public void cancel() {
        // Runs before super.cancel, so the work is stopped before the dialog closes and its
        // OnCancelListener fires.
        if (cancelCallback != null) {
            cancelCallback.onCancel();
        }
        super.cancel();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Posts only when there is a button and seconds left, so the countdown never restarts once
        // it has fired.
        if (cancelButton != null && secondsLeft > 0) {
            handler.postDelayed(tick, 1000);
        }
    }

    @Override
    protected void onStop() {
        // Removing the pending tick keeps a stopped or dismissed dialog from firing onTimeout
        // later.
        handler.removeCallbacks(tick);
        super.onStop();
    }
}
