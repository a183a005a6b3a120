/*
 * Constant table and column names for stored access tokens with their secret, player id and game
 * package; the private constructor prevents instances.
 */
package com.talvetro.gc;

public final class Tokens {
    public static final String TABLE_ACCESS_TOKEN = "tokens";

    public static final String COL_ID = "_id";
    public static final String COL_TOKEN = "access_token";
    public static final String COL_SECRET = "token_secret";
    public static final String COL_PLAYER_ID = "player_id";
    public static final String COL_GAME_PKG = "game_pkg";

    private Tokens() {}
}
