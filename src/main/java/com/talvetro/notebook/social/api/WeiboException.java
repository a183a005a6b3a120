/*
 * A checked exception carrying either a message, such as an HTTP status with its body, or the
 * underlying cause.
 */
package com.talvetro.notebook.social.api;

/**
 * 微博接口请求或解析失败
 */
public class WeiboException extends Exception {
	private static final long serialVersionUID = -2623309261327598087L;

	public WeiboException(String msg) {
		super(msg);
	}

	public WeiboException(Exception cause) {
		super(cause);
	}
}
