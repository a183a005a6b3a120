/*
 * Supplies the class name "UpdateInfo" to the shared single-object parser, passing the raw
 * response text to its constructor.
 */
package com.talvetro.gc.jsonparser;

public class UpdateInfoParser extends AbstractSingleObjParser {

    public UpdateInfoParser(String data) {
        super(data);
    }

    /**
     * Must match the className registered for UpdateInfo in Property, or parsing throws.
     */
    @Override
    protected String getClassName() {
        return "UpdateInfo";
    }

}
