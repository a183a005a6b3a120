/*
 * Declares an empty public class with no fields, methods or behavior.
 */
package com.talvetro.notebook.prototypes;

public class MyActivity
{
}
