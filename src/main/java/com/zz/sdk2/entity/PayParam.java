/*
 * Holds the fields of a requested payment as filled by RechargeActivity.
 */
package com.zz.sdk2.entity;

/**
 * What the game asked to pay, filled by RechargeActivity and sent with the charge.
 */
public class PayParam {
	public String loginName;
	public String roleName;
	public String gameServerName;
	public String selfDefine;
	public boolean way;
	public String propId;
	public PayType mPayType;
	public Double amount;
}
