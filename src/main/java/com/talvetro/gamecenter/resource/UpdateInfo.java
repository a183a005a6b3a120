/*
 * Registers UpdateInfo with the property system so the response parser can create instances of it.
 */
package com.talvetro.gamecenter.resource;

import com.talvetro.gc.property.Property;
import com.talvetro.gc.property.PropertyClass;

/**
 * Update information answered by the server (parser type 124). No field of it is read.
 */
public class UpdateInfo extends Property {
	private static final long serialVersionUID = 1L;

	/**
	 * Every call builds a new descriptor whose properties map stays empty, so parsing fills no
	 * fields and factory returns a bare object.
	 */
	public static final PropertyClass getResourceClass() {
		return new PropertyClass(UpdateInfo.class, "UpdateInfo") {
			@Override
			public Property factory() {
				return new UpdateInfo();
			}
		};
	}
}
