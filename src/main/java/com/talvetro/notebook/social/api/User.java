/*
 * A plain holder filled field by field from the JSON user objects.
 */
package com.talvetro.notebook.social.api;

/**
 * 微博用户（当前用户或其关注的好友），各计数保留服务器返回的文本
 */
public class User {
	public String user_name;
	/**
	 * Holds the service's name field, while user_name holds screen_name.
	 */
	public String user_srceen_name;
	public String user_image_url;
	public String desc;
	public String location;
	public String follow_counts;
	public String friend_counts;
	public String status_counts;
}
