/*
 * Declares Theme, a public class with no fields or methods.
 */
package com.talvetro.notebook.beans;

public class Theme {
}
