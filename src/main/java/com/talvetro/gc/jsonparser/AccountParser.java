/*
 * Supplies the class name "Account" to the shared single-object parser, passing the raw response
 * text to its constructor.
 */
package com.talvetro.gc.jsonparser;

public class AccountParser extends AbstractSingleObjParser {

    public AccountParser(String data) {
        super(data);
    }

    /**
     * Must match the className registered for Account in Property, or parsing throws.
     */
    @Override
    protected String getClassName() {
        return "Account";
    }

}
