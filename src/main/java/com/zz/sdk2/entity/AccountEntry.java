/*
 * One account saved on the device, holding its login name, password, server user name, id and last
 * login time.
 */
package com.zz.sdk2.entity;

/**
 * An account kept on the device by AccountApi.
 */
public class AccountEntry {
	/** Login name. */
	public String account;
	/** Null for accounts logged in without a password (quick, third-party). */
	public String password;
	/** Server-side user name. */
	public String userName;
	public long userId;
	/** Time of the last successful login, ms. */
	public long loginTime;

	public AccountEntry() {
	}
}
