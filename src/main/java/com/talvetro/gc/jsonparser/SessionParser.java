/*
 * Supplies the class name "Session" to the shared single-object parser, passing the raw response
 * text to its constructor.
 */
package com.talvetro.gc.jsonparser;

public class SessionParser extends AbstractSingleObjParser {

    public SessionParser(String data) {
        super(data);
    }

    /**
     * Must match the className registered for Session in Property, or parsing throws.
     */
    @Override
    protected String getClassName() {
        return "Session";
    }

}
