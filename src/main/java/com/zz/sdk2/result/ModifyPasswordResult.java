/*
 * Status-only answer; AccountApi.modifyPassword stores the new password when it succeeds.
 */
package com.zz.sdk2.result;

/**
 * Answer of modifyPassword (status only).
 */
public class ModifyPasswordResult extends ApiResult2 {
	private static final long serialVersionUID = 6058207446617125719L;
}
