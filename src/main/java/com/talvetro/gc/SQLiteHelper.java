/*
 * Owns the SDK's single SQLite file and creates its two token tables. All access goes through
 * getDb, which caches one helper per application context and returns a writable handle;
 * DGCInternal uses the access-token table, keyed by package name.
 */
package com.talvetro.gc;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.talvetro.notebook.social.api.SNSTokens;

/**
 * SDK的数据库：保存登录服务器的access token（{@link Tokens}）和社交网站的token（sns_tokens）。
 */
public class SQLiteHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "dgc.db";
    private static final int DB_VERSION = 1;

    /**
     * Shared by every caller; replaced only when a different application context arrives.
     */
    private static SQLiteHelper sInstance;

    private final Context mContext;

    private SQLiteHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        mContext = context;
    }

    /**
     * 返回可写的数据库，同一个应用上下文共用一个连接。
     */
    public static synchronized SQLiteDatabase getDb(Context context) {
        // Normalizing to the application context makes Activity and application callers share one
        // helper instead of rebuilding it.
        Context app = context.getApplicationContext();
        if (sInstance == null || sInstance.mContext != app) {
            sInstance = new SQLiteHelper(app);
        }
        // The helper opens the file once and returns the same open database on later calls.
        return sInstance.getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // onCreate runs only when dgc.db does not exist yet, so these statements never reach a
        // database that is already installed.
        db.execSQL("CREATE TABLE " + Tokens.TABLE_ACCESS_TOKEN + " ("
                + Tokens.COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + Tokens.COL_TOKEN + " TEXT, "
                + Tokens.COL_SECRET + " TEXT, "
                + Tokens.COL_PLAYER_ID + " TEXT, "
                + Tokens.COL_GAME_PKG + " TEXT)");
        // The social-network token table shares this file; its column names come from SNSTokens.
        db.execSQL("CREATE TABLE " + SNSTokens.TABLE_SNS_TOKEN + " ("
                + SNSTokens.COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + SNSTokens.COL_SNS_TYPE + " TEXT, "
                + SNSTokens.COL_USERNAME + " TEXT, "
                + SNSTokens.COL_TOKEN_KEY + " TEXT, "
                + SNSTokens.COL_TOKEN_SECRET + " TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
