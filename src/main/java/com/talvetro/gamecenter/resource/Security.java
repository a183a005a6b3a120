/*
 * Holds a player's phone number and two security flags, with a descriptor that maps each field to
 * a string key. copySecurity overwrites all three fields in place from another instance.
 * getResourceClass builds a fresh descriptor on each call.
 */
package com.talvetro.gamecenter.resource;

import com.talvetro.gc.property.AbstractProperty;
import com.talvetro.gc.property.BooleanProperty;
import com.talvetro.gc.property.Property;
import com.talvetro.gc.property.PropertyClass;
import com.talvetro.gc.property.StringProperty;

import java.util.HashMap;

public class Security extends Property {
	private static final long serialVersionUID = 8488728999907640469L;

	public String phone;

	public boolean paySecurityRequired;

	public boolean isPasswordSet;

	/**
	 * Throws before copying when s is null, so this object stays unchanged. The phone string is
	 * shared with the source rather than rebuilt.
	 */
	public void copySecurity(Security s) {
		if (s == null)
			throw new NullPointerException("security is null");
		phone = s.phone;
		paySecurityRequired = s.paySecurityRequired;
		isPasswordSet = s.isPasswordSet;
	}

	public static final PropertyClass getResourceClass() {
		// The descriptor name Security is passed as a literal; this class has no CLASS_NAME
		// constant.
		PropertyClass c = new PropertyClass(Security.class, "Security") {
			@Override
			public Property factory() {
				return new Security();
			}
		};

		HashMap<String, AbstractProperty> ps = c.properties;
		ps.put("phone", new StringProperty("phone") {
			@Override
			public void set(Property t, String v) {
				((Security) t).phone = v;
			}

			@Override
			public String get(Property t) {
				return ((Security) t).phone;
			}
		});

		// The keys differ from the field names: is_pay_security fills paySecurityRequired and
		// is_password_ready fills isPasswordSet. Renaming a field therefore does not change its
		// key.
		ps.put("is_pay_security", new BooleanProperty("is_pay_security") {
			@Override
			public void set(Property t, boolean v) {
				((Security) t).paySecurityRequired = v;
			}

			@Override
			public boolean get(Property t) {
				return ((Security) t).paySecurityRequired;
			}
		});

		ps.put("is_password_ready", new BooleanProperty("is_password_ready") {
			@Override
			public void set(Property t, boolean v) {
				((Security) t).isPasswordSet = v;
			}

			@Override
			public boolean get(Property t) {
				return ((Security) t).isPasswordSet;
			}
		});

		return c;
	}
}
