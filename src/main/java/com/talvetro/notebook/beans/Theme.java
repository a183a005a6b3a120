package com.talvetro.notebook.beans;

/**
 * Declares no fields or methods.
 */
public class Theme {
}
