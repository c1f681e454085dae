/*
 * Base Activity that holds at most one background job, either an AsyncTask or a Thread, plus one
 * dialog and an optional result handler. setTask and setThread cancel the job held before storing
 * the new one. onDestroy cancels the job, dismisses the dialog and drops the handler. Workers
 * clear their own slot with releaseTask or releaseThread, and isBusy reads that slot. Static
 * helpers read intent parameters and map AccountApi codes to error strings. The thread pool and
 * the throttle arrays are static, so all instances share them.
 */
package com.zz.sdk2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zz.sdk2.util.AccountApi;
import com.zz.sdk2.util.NavigationUtil;
import com.zz.sdk2.util.ToastUtil;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Activity基类
 */
public class BaseActivity extends Activity {

    /*
     *  线程池 @{
     */
    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * With 4 processors, the pool keeps 5 core threads and may grow to 9; extra threads that sit
     * idle end after 1 second.
     */
    private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
    private static final int MAXIMUM_POOL_SIZE = CPU_COUNT * 2 + 1;
    private static final int KEEP_ALIVE = 1;

    private static final BlockingQueue POOL_WORK_QUEUE =
            new LinkedBlockingQueue(128);

    /**
     * ThreadPoolExecutor adds threads beyond the core count only after the 128-slot queue is full.
     * Once the queue is full and all maximum threads are busy, its default policy rejects new
     * tasks with RejectedExecutionException.
     */
    public static final Executor THREAD_POOL_EXECUTOR = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE,
            TimeUnit.SECONDS, POOL_WORK_QUEUE);
    /*
     * @}
     */

    /**
     * 回调监听
     */
    private ActivityHandle resultListener;
    /**
     * 所拥有的异步任务
     */
    private AsyncTask asyncTask;
    /**
     * 所拥有的工作线程
     */
    private Thread workerThread;
    /**
     * 所拥有的对话框
     */
    private Dialog dialog;
    /**
     * 进入检测的间隔戳
     */
    private static long[] throttleStamps = new long[2];
    /**
     * 进入检测间隔时间
     */
    private static long[] throttleIntervalMs = new long[] {
            500
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A handler that returns true consumes the result and the superclass call is skipped;
        // otherwise, or with no handler, the default handling runs.
        if (resultListener != null) {
            if (resultListener.handleActivityResult(requestCode, resultCode, data)) {
                return;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Activity销毁时中断当前任务、关闭对话框并清除回调监听
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // setTask(null) cancels any held task or thread without storing a replacement.
        setTask(null);
        dismissDialog();
        setResultListener(null);
    }

    protected void setResultListener(ActivityHandle listener) {
        resultListener = listener;
    }

    /**
     * A task counts as busy until its status is FINISHED. A thread counts until it is interrupted,
     * so a thread that ends without calling releaseThread keeps this true.
     */
    protected boolean isBusy() {
        if (asyncTask != null && asyncTask.getStatus() != AsyncTask.Status.FINISHED) {
            return true;
        }
        if (workerThread != null && !workerThread.isInterrupted()) {
            return true;
        }
        return false;
    }

    /**
     * Compares by identity, so a replaced worker cannot clear its successor's slot; returns true
     * only when the given thread is the one held.
     */
    protected boolean releaseThread(Thread thread) {
        if (workerThread == thread) {
            workerThread = null;
            return true;
        }
        return false;
    }

    protected boolean releaseTask(AsyncTask task) {
        if (asyncTask == task) {
            asyncTask = null;
            return true;
        }
        return false;
    }

    /**
     * cancel(true) may interrupt a running task, while the thread is only interrupted and its code
     * must check the flag to stop. Both slots are cleared either way.
     */
    protected void cancelPendingWork() {
        if (asyncTask != null) {
            asyncTask.cancel(true);
            asyncTask = null;
        }
        if (workerThread != null) {
            workerThread.interrupt();
            workerThread = null;
        }
    }

    protected void setTask(AsyncTask task) {
        cancelPendingWork();
        asyncTask = task;
    }

    protected void setThread(Thread thread) {
        cancelPendingWork();
        workerThread = thread;
    }

    /**
     * Show a string on the screen via Toast.
     */
    protected void showToast(String text) {
        Toast toast = Toast.makeText(getBaseContext(), text, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    protected void showToastRes(int resId) {
        showToast(getString(resId));
    }

    public void finishScreensOf(Class<?> clazz) {
        NavigationUtil.finishScreensOf(clazz);
    }

    public void registerActivity(Activity activity) {
        NavigationUtil.registerActivity(activity);
    }

    /**
     * Registers the parent, not the screen being started, before starting it.
     */
    public void startActivityFrom(Intent intent, BaseActivity parent) {
        NavigationUtil.registerActivity(parent);
        startActivity(intent);
    }

    protected void setViewVisibility(int resId, int visibility) {
        View view = findViewById(resId);
        if (view != null) {
            view.setVisibility(visibility);
        }
    }

    /**
     * Extras are read first, and the intent only when that gives the default, so an explicit
     * extras value equal to the default falls through. With defValue 0, extras key=0 and intent
     * key=5, the result is 5. A null intent or extras is skipped.
     */
    protected static int getIntParam(Intent intent, Bundle extras, String key, int defValue) {
        int value = defValue;
        if (extras != null) {
            value = extras.getInt(key, value);
        }
        if (value == defValue) {
            if (intent != null) {
                value = intent.getIntExtra(key, value);
            }
        }
        return value;
    }

    /**
     * Same fallback as getIntParam, for long values.
     */
    protected static long getLongParam(Intent intent, Bundle extras, String key, long defValue) {
        long value = defValue;
        if (extras != null) {
            value = extras.getLong(key, value);
        }
        if (value == defValue) {
            if (intent != null) {
                value = intent.getLongExtra(key, value);
            }
        }
        return value;
    }

    /**
     * Falls back to the intent only when extras give null; returns null if neither has the key.
     */
    protected static String getStringParam(Intent intent, Bundle extras, String key) {
        String value = null;
        if (extras != null) {
            value = extras.getString(key);
        }
        if (value == null) {
            if (intent != null) {
                value = intent.getStringExtra(key);
            }
        }
        return value;
    }

    /**
     * 关闭当前对话框并记录新的对话框
     *
     * @param dialog 对话框
     */
    protected void showDialog(Dialog dialog) {
        // Only stores the dialog after dismissing the previous one; the caller must show it.
        dismissDialog();
        this.dialog = dialog;
    }

    /**
     * 让对话框消失
     */
    public void dismissDialog() {
        // The reference is kept after dismissing, so isDialogShowing still checks the same dialog.
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    protected boolean isDialogShowing() {
        if (dialog != null) {
            return dialog.isShowing();
        }
        return false;
    }

    protected int getViewVisibility(Dialog dialog, int viewId, int defVisibility) {
        View view = dialog.findViewById(viewId);
        if (view != null) {
            return view.getVisibility();
        }
        return defVisibility;
    }

    protected void setViewText(int id, String text) {
        View view = findViewById(id);
        // Only a TextView or one of its subclasses gets the text; any other or missing view is
        // ignored.
        if (view instanceof TextView) {
            ((TextView) view).setText(text);
        }
    }

    protected void setViewClickListener(int id, View.OnClickListener listener) {
        View view = findViewById(id);
        if (view != null) {
            view.setOnClickListener(listener);
        }
    }

    protected void setDialogClickListener(Dialog dialog, int id, View.OnClickListener listener) {
        View view = dialog.findViewById(id);
        if (view != null) {
            view.setOnClickListener(listener);
        }
    }

    /**
     * Returns 0 for a valid account and otherwise a string resource id, so callers test for
     * non-zero. Any code not listed maps to the generic bad-account message.
     */
    protected static int validateAccount(String account, int maxLength) {
        int validCode = AccountApi.checkAccount(account, maxLength);
        switch (validCode) {
            case 0:
                return 0;
            case -1:
                return R.string.com_zzsdk2_err_account_empty;
            case 1:
                return R.string.com_zzsdk2_err_account_bad_short;
            case 2:
                return R.string.com_zzsdk2_err_account_bad_char;
            case 3:
                return R.string.com_zzsdk2_err_account_bad_long;
            default:
                return R.string.com_zzsdk2_err_account_bad;
        }
    }

    protected static int validateAccount(String account) {
        // 45 is the longest account allowed; checkAccount's minimum is fixed.
        return validateAccount(account, 45);
    }

    /**
     * Same mapping as validateAccount, using the password messages.
     */
    protected static int validatePassword(String password, int maxLength) {
        int validCode = AccountApi.checkPassword(password, maxLength);
        switch (validCode) {
            case 0:
                return 0;
            case -1:
                return R.string.com_zzsdk2_err_password_empty;
            case 1:
                return R.string.com_zzsdk2_err_password_bad_short;
            case 2:
                return R.string.com_zzsdk2_err_password_bad_char;
            case 3:
                return R.string.com_zzsdk2_err_password_bad_long;
            default:
                return R.string.com_zzsdk2_err_password_bad;
        }
    }

    /**
     * Uses the one-argument checkPassword instead of passing a maxLength.
     */
    protected static int validatePassword(String password) {
        int validCode = AccountApi.checkPassword(password);
        switch (validCode) {
            case 0:
                return 0;
            case -1:
                return R.string.com_zzsdk2_err_password_empty;
            case 1:
                return R.string.com_zzsdk2_err_password_bad_short;
            case 2:
                return R.string.com_zzsdk2_err_password_bad_char;
            case 3:
                return R.string.com_zzsdk2_err_password_bad_long;
            default:
                return R.string.com_zzsdk2_err_password_bad;
        }
    }

    /**
     * The stamp and interval arrays are static, so this check is shared by every instance rather
     * than kept per screen.
     */
    protected boolean isThrottled() {
        // 距上次进入的时间间隔不足时视为受限
        return !ToastUtil.checkInterval(throttleStamps, throttleIntervalMs, 1);
    }

}
