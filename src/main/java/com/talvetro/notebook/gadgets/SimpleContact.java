/*
 * Holds a contact's display name and phone number. It is built from a phone-contacts cursor row or
 * from a JSON object with "name" and "phone" keys, and toJSONObject writes back to those same
 * keys. As Gadget 1201, its trigger is an ACTION_CALL intent for the stored number, and equality
 * compares names only.
 */
package com.talvetro.notebook.gadgets;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import java.io.Serializable;

import org.json.simple.JSONObject;

public class SimpleContact implements Gadget, Serializable {
	
	private static final long serialVersionUID = 6425127089952471346L;
	public final static int GID = 1201;

	private String name; 
	private String phone;

	public SimpleContact(Cursor phoneCursor) {
		this.setName(phoneCursor.getString(phoneCursor
				.getColumnIndex(Phone.DISPLAY_NAME)));
		
		this.setPhone(phoneCursor.getString(phoneCursor
				.getColumnIndex(Phone.NUMBER)));
	}
	
	@SuppressWarnings("unchecked")
	public SimpleContact(JSONObject json) {
		// Both keys must be present; if either is missing, name and phone both stay null.
		if (json.containsKey("name") && json.containsKey("phone")) {
			this.setName((String)json.get("name"));
			this.setPhone((String)json.get("phone"));
		}
		
	}

	@Override
	public String toString() {
		return getName() + ":" + getPhone();
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof SimpleContact))
			return false;
		SimpleContact otherContact = (SimpleContact)o;		
		// Phone is ignored, so two contacts with the same name and different numbers compare
		// equal.
		return this.getName().equals(otherContact.getName());
	}

	@Override
	public int getGadgetId() {
		return GID;
	}

	@Override
	public Intent getTrigger(Context context) {
		// The number is appended exactly as stored, so phone "5551234" gives the URI tel:5551234.
		return new Intent(Intent.ACTION_CALL, Uri.parse("tel:"
						+ this.getPhone()));
	}

	@Override
	public void getLocalTrigger(Context context) {
		
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	@SuppressWarnings("unchecked")
	public JSONObject toJSONObject() {
		JSONObject jsonObj = new JSONObject();
		jsonObj.put("name", this.getName());
		jsonObj.put("phone", this.getPhone());

		return jsonObj;
	}

}
