/*
 * Carries the detail text of a server error and exposes it under the key err_detail through the
 * descriptor that getPropertyClass builds.
 */
package com.talvetro.gamecenter.resource;

import com.talvetro.gc.property.AbstractProperty;
import com.talvetro.gc.property.Property;
import com.talvetro.gc.property.PropertyClass;
import com.talvetro.gc.property.StringProperty;

import java.util.HashMap;

public class ServerError extends Property {
	public static final String CLASS_NAME = "ServerError";
	private static final String ERROR_DETAIL = "err_detail";
	
	private static final long serialVersionUID = 3409505753571442292L;
	
	/**
	 * Null until set, either through the err_detail accessor or directly.
	 */
	public String errorDetail;
	
	public static PropertyClass getPropertyClass() {
		// Each call creates a new descriptor whose factory returns a ServerError with no detail.
		PropertyClass c = new PropertyClass(ServerError.class, CLASS_NAME) {
			@Override
			public Property factory() {
				return new ServerError();
			}
		};
		
		HashMap<String, AbstractProperty> ps = c.properties;
		ps.put(ERROR_DETAIL, new StringProperty(ERROR_DETAIL) {
			@Override
			public void set(Property t, String v) {
				((ServerError)t).errorDetail = v;
			}
			
			@Override
			public String get(Property t) {
				return ((ServerError)t).errorDetail;
			}
		});
		return c;
	}
}
