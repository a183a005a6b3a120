package com.talvetro.notebook.gadgets;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.talvetro.notebook.beans.Note;
import com.talvetro.notebook.helpers.StorageHelper;

import java.io.File;
import java.io.Serializable;

import org.json.simple.JSONObject;

public class Photo implements Gadget, Serializable {
	public static final int GID = 1001;
	private static final long serialVersionUID = -3120687761119376671L;
	private File photo;
	private Note mNote;
	
	public Photo () {}
	
	public Photo(Note note, JSONObject json) {
		String fileName = (String)json.get("photo");
		mNote = note;
		setPhoto(fileName, note);
	}
	
	public String getAbsolutePath(Note note) {
		mNote = note;
		// Uses only the current file's name. For a temporary file a.jpg and note UUID u, it gives
		// the storage path of notes/u/a.jpg, which checkFiles copies into.
		return StorageHelper.getAbsolutePath("notes/"+note.getUUID()+"/"+getPhoto().getName());
	}
	
	@Override
	public int getGadgetId() {
		return Photo.GID;
	}

	@Override
	public Intent getTrigger(Context context) {
		Intent intent = new Intent();
		intent.setAction("android.intent.action.VIEW");
		intent.setDataAndType(Uri.fromFile(getPhoto()), "image/jpeg");
		return intent;
	}

	public File getPhoto() {
		return photo;
	}
	
	public Drawable getPhotoDrawable() {
		// Returns null when the file does not exist, so callers must handle a missing image.
		return getPhoto().exists() ? Drawable.createFromPath(getPhoto().getAbsolutePath()) : null;
	}
	
	public void setPhoto(File photo) {
		this.photo = photo;
	}

	public void setPhoto(String filename, Note note) {
		this.photo = new File(StorageHelper.getAbsolutePath("notes/"+note.getUUID()+"/"+filename));
	}
	
	@Override
	public String toString() {
		return photo.getAbsolutePath();
	}

	public JSONObject toJSONObject() {
		JSONObject json = new JSONObject();
		json.put("gid", Photo.GID);
		// Only the name is written; the folder is rebuilt from the note's UUID when the photo is
		// read back.
		json.put("photo", this.photo.getName());
		return json;
	}

	@Override
	public void getLocalTrigger(Context context) {
	}

}
