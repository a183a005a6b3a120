/*
 * Wraps a list of tag strings as Gadget 1301. It has no intent trigger, so getTrigger returns
 * null, and getLocalTrigger shows the tags in a titled list dialog instead.
 */
package com.talvetro.notebook.gadgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.talvetro.notebook.R;

import java.io.Serializable;
import java.util.ArrayList;

public class TagCollection implements Serializable, Gadget {
	
	private static final long serialVersionUID = -977385251006971522L;
	public final static int GID = 1301;
	
	private ArrayList<String> tags;
	
	public TagCollection(ArrayList tags) {
		this.tags = tags;
	}
	
	public ArrayList<String> getTags() {
		return tags;
	}
	
	// Returns null when the offset is out of range
	public String getTag(int offset) {
		// With three tags, offsets 0 to 2 reach get(), while -1 or 3 never touch the list.
		return (offset >= 0 && offset < tags.size()) ? tags.get(offset) : null;
	}

	@Override
	public int getGadgetId() {
		return GID;
	}

	@Override
	public Intent getTrigger(Context context) {
		return null;
	}

	@Override
	public void getLocalTrigger(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getString(R.string.tag));
		builder.setIcon(context.getResources().getDrawable(R.drawable.settingicon_tag));
		
		// The list is copied into an exactly sized array for setItems. The listener is empty, so
		// picking a tag only closes the dialog.
		builder.setItems(getTags().toArray(new String[getTags().size()]), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
			}
		});
		
		builder.create().show();
	}

}
