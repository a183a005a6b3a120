/*
 * Parses the result object of a response into the class registered as Coins.
 */
package com.talvetro.gc.jsonparser;

/**
 * <p>
 * 用来解析Coins对象
 * </p>
 */
public class CoinsParser extends AbstractSingleObjParser {
    public CoinsParser(String data) {
        super(data);
    }

    @Override
    protected String getClassName() {
        return "Coins";
    }
}
