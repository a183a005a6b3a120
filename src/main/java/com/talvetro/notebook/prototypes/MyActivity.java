package com.talvetro.notebook.prototypes;

/**
 * Declares no fields or methods, so it has only the implicit constructor.
 */
public class MyActivity
{
}
