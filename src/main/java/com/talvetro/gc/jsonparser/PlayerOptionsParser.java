/*
 * Parses the result object into the class registered under the name PlayerOptions.
 */
package com.talvetro.gc.jsonparser;

public class PlayerOptionsParser extends AbstractSingleObjParser {

    public PlayerOptionsParser(String data) {
        super(data);
    }

    @Override
    protected String getClassName() {
        return "PlayerOptions";
    }

}
