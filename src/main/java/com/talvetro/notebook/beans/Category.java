/*
 * A category row as a serializable object. The Cursor constructor copies every column of the
 * current row by name. The no-argument constructor leaves numbers at zero and strings null, for
 * code that fills name, background and icon through the setters. Id, uuid, priority and the
 * timestamps have getters only, so their values come from the database row.
 */
package com.talvetro.notebook.beans;

import android.database.Cursor;

import java.io.Serializable;

/**
 * 备忘录类别，对应 categories 表的一行
 */
public class Category implements Serializable {
	/**
	 * Fixed so that serialized instances stay readable as long as the fields do not change.
	 */
	private static final long serialVersionUID = 2740214857032361095L;
	private int id;
	private String uuid;
	private String name;
	private String background;
	private String icon;
	private int priority;
	private long createdTime;
	private long updatedTime;

	public Category() {
	}

	/**
	 * Reads the row the cursor stands on; the cursor must hold the columns of
	 * TABLE.CATEGORY.PROJECTION.
	 */
	public Category(Cursor c) {
		id = c.getInt(c.getColumnIndex("_id"));
		uuid = c.getString(c.getColumnIndex("uuid"));
		name = c.getString(c.getColumnIndex("name"));
		background = c.getString(c.getColumnIndex("background"));
		icon = c.getString(c.getColumnIndex("icon"));
		priority = c.getInt(c.getColumnIndex("priority"));
		createdTime = c.getLong(c.getColumnIndex("created_time"));
		updatedTime = c.getLong(c.getColumnIndex("updated_time"));
	}

	public int getId() {
		return id;
	}
	public String getUUID() {
		return uuid;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getBackground() {
		return background;
	}
	public void setBackground(String background) {
		this.background = background;
	}
	public String getIcon() {
		return icon;
	}
	public void setIcon(String icon) {
		this.icon = icon;
	}
	public int getPriority() {
		return priority;
	}
	public long getCreatedTime() {
		return createdTime;
	}
	public long getUpdatedTime() {
		return updatedTime;
	}

	@Override
	public String toString() {
		// Example: id 3, name Work and priority 1 give "3:Work(1)".
		return id + ":" + name + "(" + priority + ")";
	}
}
