package com.cocos.service;

// The maker's WeChat app ids, each beside its secret at the same index: placeholders, to be filled in.
public class Config {
	/**
	 * The two arrays must stay the same length, or an id at some index has no secret.
	 */
	public static final String[] wx_appId = { "wx0000000000000000" };
	public static final String[] wx_appSecret = { "00000000000000000000000000000000" };
}
