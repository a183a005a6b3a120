/*
 * Supplies the class name "ServerError" to the shared single-object parser; DataRequest uses it
 * for 4xx response bodies.
 */
package com.talvetro.gc.jsonparser;

public class ServerErrorParser extends AbstractSingleObjParser {

    public ServerErrorParser(String data) {
        super(data);
    }

    /**
     * Must match the className registered for ServerError in Property, or parsing throws.
     */
    @Override
    protected String getClassName() {
        return "ServerError";
    }

}
