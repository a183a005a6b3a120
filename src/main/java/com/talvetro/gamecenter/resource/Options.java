/*
 * Holds a user's three option settings and describes them with a PropertyClass so each field can
 * be read and written by a string key. getResourceClass builds that descriptor: a factory that
 * makes a blank Options, plus one typed accessor per field, stored in the map under the same key
 * the accessor is built with. copyOptions overwrites all three fields in place from another
 * instance.
 */
package com.talvetro.gamecenter.resource;

import com.talvetro.gc.property.AbstractProperty;
import com.talvetro.gc.property.BooleanProperty;
import com.talvetro.gc.property.IntProperty;
import com.talvetro.gc.property.Property;
import com.talvetro.gc.property.PropertyClass;

import java.util.HashMap;

/**
 * 用户选项
 * 
 */
public final class Options extends Property {
	public static final String CLASS_NAME = "Options";

	/**
	 * These keys serve as both the map key and the accessor's own name. A new option needs a key
	 * here, an entry in getResourceClass and a line in copyOptions.
	 */
	private static final String ALLOW_PUSH_MESSAGES = "allow_push_messages";
	private static final String ALLOW_RECEIVE_MAIL = "allow_receive_mail";
	private static final String STATUS_VISIBLE = "status_visible";
	/**
	 * 是否开启了接收推送信息
	 */
	public boolean allowPushMessages;
	/**
	 * 是否开启了接收邮件
	 */
	public boolean allowReceiveMail;
	/**
	 * 可见状态范围设置
	 */
	public int statusVisible = VISIBLE_TO_ALL;

	/**
	 * 对所有用户可见
	 */
	public static final int VISIBLE_TO_ALL = 0;
	/**
	 * 仅对我的好友可见
	 */
	public static final int VISIBLE_TO_FRIENDS = 1;
	/**
	 * 对任何人都不可见
	 */
	public static final int VISIBLE_TO_NONE = 2;

	private static final long serialVersionUID = -3669348564707223072L;

	/**
	 * 拷贝选项内容
	 * 
	 * @param ops
	 *            另一个选项对象，不能为空
	 */
	public final void copyOptions(Options ops) {
		// The null check runs before any assignment, so a null source throws and leaves this
		// object unchanged.
		if (ops == null)
			throw new NullPointerException("The copy object is null");
		allowPushMessages = ops.allowPushMessages;
		allowReceiveMail = ops.allowReceiveMail;
		statusVisible = ops.statusVisible;
	}

	public static final PropertyClass getResourceClass() {
		// The anonymous subclass supplies factory. It returns a fresh Options with both flags
		// false and statusVisible at VISIBLE_TO_ALL.
		PropertyClass c = new PropertyClass(Options.class, CLASS_NAME) {
			@Override
			public Property factory() {
				return new Options();
			}
		};

		HashMap<String, AbstractProperty> ps = c.properties;
		ps.put(ALLOW_PUSH_MESSAGES, new BooleanProperty(ALLOW_PUSH_MESSAGES) {
			@Override
			public void set(Property t, boolean v) {
				((Options) t).allowPushMessages = v;
			}

			@Override
			public boolean get(Property t) {
				return ((Options) t).allowPushMessages;
			}
		});

		ps.put(ALLOW_RECEIVE_MAIL, new BooleanProperty(ALLOW_RECEIVE_MAIL) {
			@Override
			public void set(Property t, boolean v) {
				((Options) t).allowReceiveMail = v;
			}

			@Override
			public boolean get(Property t) {
				return ((Options) t).allowReceiveMail;
			}
		});

		// The setter stores any int as given. A value outside 0 to 2 (VISIBLE_TO_ALL,
		// VISIBLE_TO_FRIENDS, VISIBLE_TO_NONE) is kept as is.
		ps.put(STATUS_VISIBLE, new IntProperty(STATUS_VISIBLE) {
			@Override
			public void set(Property t, int v) {
				((Options) t).statusVisible = v;
			}

			@Override
			public int get(Property t) {
				return ((Options) t).statusVisible;
			}
		});

		return c;
	}
}
