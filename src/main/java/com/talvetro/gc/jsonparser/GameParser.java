/*
 * Supplies the class name "Game" to the shared single-object parser, passing the raw response text
 * to its constructor.
 */
package com.talvetro.gc.jsonparser;

public class GameParser extends AbstractSingleObjParser {

    public GameParser(String data) {
        super(data);
    }

    /**
     * Must match the className registered for Game in Property, or parsing throws.
     */
    @Override
    protected String getClassName() {
        return "Game";
    }

}
