/*
 * Names the SQL table and column keys for stored tokens, one row holding an SNS type, a user name,
 * a token key and a token secret.
 */
package com.talvetro.notebook.social.api;

public class SNSTokens {
	public static final String TABLE_SNS_TOKEN = "sns_tokens";

	/** Column 自增主键 */
	public static final String COL_ID = "_id";

	/** Column SNS 类型 */
	public static final String COL_SNS_TYPE = "type";

	/** Column 用户名称 */
	public static final String COL_USERNAME = "user_name";

	/** Column 用户获得的当前令牌 */
	public static final String COL_TOKEN_KEY = "token_key";
	
	/** Column 用户获得的当前秘密令牌 */
	public static final String COL_TOKEN_SECRET = "token_secret";
	
	/**
	 * The private constructor keeps this constants holder from being instantiated.
	 */
	private SNSTokens(){}
}
