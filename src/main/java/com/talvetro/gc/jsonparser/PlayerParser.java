/*
 * Supplies the class name "Player" to the shared single-object parser, passing the raw response
 * text to its constructor.
 */
package com.talvetro.gc.jsonparser;

public class PlayerParser extends AbstractSingleObjParser {

    public PlayerParser(String data) {
        super(data);
    }

    /**
     * Must match the className registered for Player in Property, or parsing throws.
     */
    @Override
    protected String getClassName() {
        return "Player";
    }

}
