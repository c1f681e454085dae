/*
 * Keeps a purchase step sequence's lifecycle state and its error; subclasses supply the steps
 * (cur, next, total, feedback) and use the protected setters to move between READY, RUN and
 * FINISH. The state is read and written under the instance monitor, so wait_finish blocks a caller
 * until some other thread calls set_finish. The error object is separate from the state: a process
 * is valid only while no error is stored, and getDesc turns whatever was stored into display text.
 */
package com.zz.sdk2;

import android.content.Context;

import java.util.concurrent.locks.Lock;

/**
 * A process starts out finished and stays so until set_ready or set_run is called; only set_finish
 * wakes threads in wait_finish, and an interrupt ends their wait.
 */
public abstract class IPurchaseProcess {
    private enum State {
        READY,RUN,FINISH
    }


    private State state;
    private Lock lock;
    /**
     * Null means no error; any non-null object makes isValid false and is what getDesc describes.
     */
    private Object mErr;

    protected IPurchaseProcess() {
        set_finish();
    }

    protected synchronized boolean check_finish() {
        return state == State.FINISH;
    }

    public interface ErrorDescriber {
        public String describe(Context context);
    }

    public abstract int cur();
    public abstract boolean next();
    public abstract boolean waitNext();
    public abstract boolean isFinished();
    public abstract int total();
    public abstract void done();
    public abstract IPurchaseFeedback feedback();
    public boolean isValid() {
        return mErr==null;
    }

    protected void set_error(Object err) {
        mErr=err;
    }

    protected Object get_error() {
        return mErr;
    }

    public String getDesc(Context context) {
        // Reads the unsynchronized field once into a local so the null check, type check and cast
        // all see the same object even if set_error runs meanwhile.
        Object mErr = this.mErr;
        if (mErr == null) return "";
        // Plain error objects fall back to String.valueOf, e.g. an Integer 5 yields "5".
        if (!(mErr instanceof ErrorDescriber))  return String.valueOf(mErr);
        ErrorDescriber err=(ErrorDescriber)mErr;
        return err.describe(context);
    }

    protected synchronized  void set_finish() {
        state = State.FINISH;
        notifyAll();
    }

    protected synchronized  void set_run() {
        state = State.RUN;
    }

    protected synchronized  void set_ready() {
        state = State.READY;
    }

    protected void wait_finish() {
        synchronized (this) {
            // Re-checks the state after every wakeup so a spurious wakeup goes back to waiting
            // instead of returning early.
            while (!check_finish()) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    // Keeps the interrupt for the caller and stops waiting.
                    Thread.currentThread().interrupt();
                    break;
                } catch (IllegalMonitorStateException e) {
                    e.printStackTrace();
                    break;
                }
            }
        }
    }

    /**
     * Returns null by default; subclasses that drive an activity may override it.
     */
    public ActivityHandle getActivityHandle() {
        return null;
    }
}
