/*
 * Gives SDK code one shared Executor: the pool BaseActivity exposes.
 */
package com.zz.sdk2.util;

import com.zz.sdk2.BaseActivity;

import java.util.concurrent.Executor;

public class ThreadPool {
	/** The SDK's shared pool, BaseActivity.THREAD_POOL_EXECUTOR. */
	public static Executor getInstance() {
		return BaseActivity.THREAD_POOL_EXECUTOR;
	}
}
