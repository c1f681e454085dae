/*
 * Status-only result type that adds no field to BaseResult; ModifyPasswordResult extends it.
 */
package com.zz.sdk2.result;

/**
 * Base of results that carry only the status.
 */
public class ApiResult2 extends BaseResult {
	private static final long serialVersionUID = -1893325061425978027L;
}
