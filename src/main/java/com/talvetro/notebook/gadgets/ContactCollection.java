/*
 * A gadget that wraps a note's contact list. When triggered locally, it shows a dialog of contact
 * names, and tapping a name starts a phone call to that contact's number. It offers no intent
 * trigger, so getTrigger returns null.
 */
package com.talvetro.notebook.gadgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.talvetro.notebook.R;

import java.io.Serializable;
import java.util.ArrayList;

public class ContactCollection implements Serializable, Gadget {
	public static final int GID = 1401;
	private ArrayList<SimpleContact> contacts;
	
	public ContactCollection(ArrayList<SimpleContact> contacts) {
		// Stores the list passed in without copying it, so later changes to the note's contacts
		// show up here.
		this.contacts = contacts;
	}
	
	@Override
	public int getGadgetId() {
		return ContactCollection.GID;
	}

	@Override
	public Intent getTrigger(Context context) {
		return null;
	}

	@Override
	public void getLocalTrigger(final Context context) {
		ArrayList<String> contactNames = new ArrayList<String>();
		for (int i = 0; i < contacts.size(); i++)
			contactNames.add(contacts.get(i).getName());
		
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getString(R.string.contacts));
		builder.setIcon(context.getResources().getDrawable(R.drawable.settingicon_contact));
		// Dialog items follow list order, so the clicked position indexes straight back into
		// contacts.
		builder.setItems(contactNames.toArray(new String[contactNames.size()]), new DialogInterface.OnClickListener() { 
			public void onClick(DialogInterface dialogInterface, int position) {
					SimpleContact contact = contacts.get(position);
					// The CALL action places the call directly rather than opening the dialer,
					// which needs the phone-call permission.
					Intent intent = new Intent("android.intent.action.CALL", Uri.parse("tel:" + contact.getPhone()));
					context.startActivity(intent);
			}
		});
		builder.create().show();
	}
}
