/*
 * Maps a numeric response type to the parser subclass that reads it; callers pass the type and raw
 * JSON text, then call parse on the returned parser.
 */
package com.talvetro.gc.jsonparser;

/**
 * <p>
 *     用来产生各种解析器
 * </p>
 */
public class ParserFactory {
    public static final int TYPE_PLAYERS_SHOW = 1;
    public static final int TYPE_GAMES_SHOW = 4;
    public static final int TYPE_ACCOUNT_VERIFY_CREDENTIALS = 12;
    public static final int TYPE_ACCOUNT_SESSION = 103;
    /**
     * The account create and update constants and TYPE_PLAYER_OPTIONS all equal 99, so each of
     * them selects PlayerOptionsParser in createParser.
     */
    public static final int TYPE_ACCOUNT_CREATE = 99;
    public static final int TYPE_ACCOUNT_UPDATE_PROFILE = 99;
    public static final int TYPE_ACCOUNT_UPDATE_PASSWORD = 99;
    public static final int TYPE_ACCOUNT_UPDATE_AVATAR = 99;
    public static final int TYPE_PLAYER_OPTIONS = 99;
    public static final int TYPE_UPDATE_INFO = 124;
    public static final int TYPE_COINS = 116;
    public static final int TYPE_ERROR = 800;
    /**
     * Null data throws IllegalArgumentException, while an empty string is accepted; for
     * CoinsParser and PlayerOptionsParser, parse then returns null.
     */
    public static AbstractParser createParser(int type, String data) {
        //检测输入data为null情况
        if(null == data){
            throw new IllegalArgumentException("ParserFactory : data can not be null");
        }

        //解析返回的数据对象
        AbstractParser parser;

        switch (type) {
            case TYPE_PLAYERS_SHOW:
                parser = new PlayerParser(data);
                break;
            case TYPE_ACCOUNT_VERIFY_CREDENTIALS:
                parser = new AccountParser(data);
                break;
            case TYPE_GAMES_SHOW:
                parser = new GameParser(data);
                break;
            case TYPE_ACCOUNT_SESSION:
                parser = new SessionParser(data);
                break;
            case TYPE_UPDATE_INFO:
                parser = new UpdateInfoParser(data);
                break;
            case TYPE_PLAYER_OPTIONS:
                parser = new PlayerOptionsParser(data);
                break;
            case TYPE_COINS:
                parser = new CoinsParser(data);
                break;
            case TYPE_ERROR:
                parser = new ServerErrorParser(data);
                break;
            // Any value not matching a case, for example 2, throws instead of returning null.
            default:
                throw new IllegalArgumentException("ParserFactory: unknown parser type " + type);
        }

        return parser;
    }
}
