package com.talvetro.notebook.social.net;

/**
 * 请求参数（名称和值），用于查询串、表单和 OAuth 签名
 */
public class PostParameter {
	public final String name;
	public final String value;

	public PostParameter(String name, String value) {
		this.name = name;
		this.value = value;
	}
}
