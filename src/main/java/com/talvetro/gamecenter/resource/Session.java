/*
 * Holds a session id and describes it with a descriptor whose only accessor reads and writes
 * session_id under that same key.
 */
package com.talvetro.gamecenter.resource;

import com.talvetro.gc.property.AbstractProperty;
import com.talvetro.gc.property.Property;
import com.talvetro.gc.property.PropertyClass;
import com.talvetro.gc.property.StringProperty;

import java.util.HashMap;

public class Session extends Property {
	private static final long serialVersionUID = 3803315285348199347L;

	/**
	 * The field uses the same snake_case string as its key, and it stays null until set.
	 */
	public String session_id;

	/**
	 * Only session_id is mapped.
	 */
	public static final PropertyClass getResourceClass() {
		// Each call builds a new descriptor, and its factory returns a Session with no id.
		PropertyClass c = new PropertyClass(Session.class, "Session") {
			@Override
			public Property factory() {
				return new Session();
			}
		};

		HashMap<String, AbstractProperty> ps = c.properties;

		ps.put("session_id", new StringProperty("session_id") {
			@Override
			public void set(Property t, String v) {
				((Session) t).session_id = v;
			}

			@Override
			public String get(Property t) {
				return ((Session) t).session_id;
			}
		});
		return c;
	}
}
