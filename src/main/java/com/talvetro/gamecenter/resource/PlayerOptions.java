/*
 * Bundles a player, that player's options and security settings into one object. Its descriptor
 * maps the keys player, options and security to nested objects of those three types. Each key gets
 * a NestedProperty built from the nested class, and its setter casts the incoming Property to that
 * type.
 */
package com.talvetro.gamecenter.resource;

import com.talvetro.gc.property.AbstractProperty;
import com.talvetro.gc.property.NestedProperty;
import com.talvetro.gc.property.Property;
import com.talvetro.gc.property.PropertyClass;

import java.util.HashMap;

/**
 * 用户及其选项
 * 
 */
public class PlayerOptions extends Property {
	public final static String CLASS_NAME = "PlayerOptions";
	private static final String PLAYER = "player";
	private static final String OPTIONS = "options";

	private static final long serialVersionUID = -8167477467491928639L;

	/**
	 * 用户的完整信息
	 */
	public Player player;

	/**
	 * 用户的选项
	 */
	public Options options;

	/**
	 * 用户的安全信息
	 */
	public Security security;

	/**
	 * Builds a new descriptor on each call. A new instance from factory has all three fields null,
	 * and each stays null unless its key is set.
	 */
	public static final PropertyClass getResourceClass() {
		PropertyClass c = new PropertyClass(PlayerOptions.class, CLASS_NAME) {
			@Override
			public Property factory() {
				return new PlayerOptions();
			}
		};

		HashMap<String, AbstractProperty> ps = c.properties;
		ps.put(PLAYER, new NestedProperty(Player.class) {
			@Override
			public void set(Property t, Property v) {
				((PlayerOptions) t).player = (Player) v;
			}

			@Override
			public Property get(Property t) {
				return ((PlayerOptions) t).player;
			}
		});

		ps.put(OPTIONS, new NestedProperty(Options.class) {
			@Override
			public void set(Property t, Property v) {
				((PlayerOptions) t).options = (Options) v;
			}

			@Override
			public Property get(Property t) {
				return ((PlayerOptions) t).options;
			}
		});

		// This key is written inline rather than held in a constant like player and options.
		// Changing the literal changes the key the security object is stored under.
		ps.put("security", new NestedProperty(Security.class) {
			@Override
			public void set(Property t, Property v) {
				((PlayerOptions) t).security = (Security) v;
			}

			@Override
			public Property get(Property t) {
				return ((PlayerOptions) t).security;
			}
		});

		return c;
	}
}
