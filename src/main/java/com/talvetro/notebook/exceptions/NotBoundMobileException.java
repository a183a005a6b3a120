/*
 * A checked exception that adds no fields or constructors of its own.
 */
package com.talvetro.notebook.exceptions;

/**
 * 未绑定手机时发生的异常
 */
public class NotBoundMobileException extends Exception {

	private static final long serialVersionUID = -8250679717980969796L;

}
