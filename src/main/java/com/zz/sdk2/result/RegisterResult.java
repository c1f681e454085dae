/*
 * Status-only answer returned by AccountApi.submitFeedback; it adds no field to BaseResult.
 */
package com.zz.sdk2.result;

/**
 * Answer of submitFeedback (status only).
 */
public class RegisterResult extends BaseResult {
	private static final long serialVersionUID = -7364119834527101926L;
}
