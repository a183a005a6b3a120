/*
 * A checked exception that adds nothing to Exception except a serial id.
 */
package com.talvetro.notebook.exceptions;

/**
 * 未登录时发生的异常
 */
public class NotLoggedInException extends Exception {

	private static final long serialVersionUID = -202507782196637793L;

}
