/*
 * Holds one note's text, display settings, flags and timestamps, plus its attached photos, tags,
 * contacts and location. It can be filled from one database cursor row, where the list columns are
 * JSON text parsed into those lists. Photo paths are resolved under notes/<uuid>/ from the note's
 * UUID, so the UUID must be set before photos are parsed or copied. checkFiles moves photos still
 * in temporary storage into that folder. Notes sort newest first by creation time.
 */
package com.talvetro.notebook.beans;

import android.database.Cursor;

import com.talvetro.notebook.gadgets.Photo;
import com.talvetro.notebook.gadgets.Poi;
import com.talvetro.notebook.gadgets.SimpleContact;
import com.talvetro.notebook.helpers.StorageHelper;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class Note implements Serializable, Comparable<Note> {
	private static final long serialVersionUID = 8917512515065736049L;
	private int id;
	private String uuid;
	private Category category;
	private String name;
	private String content;
	private String background;
	private int textSize;
	/**
	 * These lists start empty rather than null, so parsing and the add methods can append
	 * directly. The getters return these same lists, so a caller's edits change the note itself.
	 */
	private ArrayList<String> tags = new ArrayList<String>();
	private ArrayList<Photo> photos = new ArrayList<Photo>();
	private ArrayList<SimpleContact> contacts = new ArrayList<SimpleContact>();
	private Poi location;
	private long dueDate;
	private int importance;
	private boolean isDone;
	private long createdTime;
	private long updatedTime;

	public Note() {
	}
	
	/**
	 * The category is supplied by the caller and is not read from the cursor; every other field
	 * comes from parseFromCursor.
	 */
	public Note(Cursor cNote, Category c) {
		setCategory(c);
		parseFromCursor(cNote);
	}
	
	/**
	 * Each column is looked up by name, so the column order of the query does not matter.
	 */
	private void parseFromCursor(Cursor cNote) {
		setId(cNote.getInt(cNote.getColumnIndex("_id")));
		setUUID(cNote.getString(cNote.getColumnIndex("uuid")));
		setName(cNote.getString(cNote.getColumnIndex("name")));
		setContent(cNote.getString(cNote.getColumnIndex("content")));
		setTextSize(cNote.getInt(cNote.getColumnIndex("textsize")));
		setBackground(cNote.getString(cNote.getColumnIndex("background")));
		setImportance(cNote.getInt(cNote.getColumnIndex("importance")));
		setDueDate(cNote.getLong(cNote.getColumnIndex("duedate")));
		// The checked column is an integer flag: any positive value marks the note done, and 0
		// leaves it open.
		setDone(cNote.getInt(cNote.getColumnIndex("checked")) > 0);
		
		// Each JSON column is parsed in its own try block. A missing, null or malformed value
		// leaves only that list empty, or partly filled if it fails midway, and the remaining
		// columns still load.
		try {
			JSONArray photos_j = (JSONArray)JSONValue.parse(cNote.getString(cNote.getColumnIndex("photos")));
			for(int i = 0; i < photos_j.size(); i++) {
				Photo photo = new Photo();
				// The photos column is an array of bare file names. setPhoto resolves each one
				// against this note's UUID, which is why setUUID runs earlier.
				photo.setPhoto((String)photos_j.get(i), this);
				photos.add(photo);
			}
		} catch(Exception e) {
		}
		
		try {
			JSONArray tags_j = (JSONArray)JSONValue.parse(cNote.getString(cNote.getColumnIndex("tags")));
			for (int i  = 0; i < tags_j.size(); i++) {
				String tag = (String)tags_j.get(i);
				// Going through addTag drops empty and duplicate tag strings from the stored
				// array.
				addTag(tag);
			}
		} catch (Exception e) {
		}
		
		try {
			JSONArray contacts_j = (JSONArray)JSONValue.parse(cNote.getString(cNote.getColumnIndex("contacts")));
			for (int i = 0; i < contacts_j.size(); i++) {
				// Contacts are appended directly, so the duplicate-name check in addContact does
				// not apply here.
				SimpleContact contact = new SimpleContact((JSONObject)contacts_j.get(i));
				contacts.add(contact);
			}
		} catch (Exception e) {
		}
		
		try {
			// The pois column holds a single JSON object, not an array; if it cannot be read,
			// location stays null.
			setLocation(new Poi((JSONObject)JSONValue.parse(cNote.getString(cNote.getColumnIndex("pois")))));
		} catch (Exception e) {
		}
		
		setCreatedTime(cNote.getLong(cNote.getColumnIndex("created_time")));
		setUpdatedTime(cNote.getLong(cNote.getColumnIndex("updated_time")));		
	}
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getUUID() {
		return uuid;
	}
	public void setUUID(String uuid) {
		this.uuid = uuid;
	}

	public Category getCategory() {
		return category;
	}
	public void setCategory(Category category) {
		this.category = category;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getContent() {
		return content;
	}
	public void setContent(String content) {
		this.content = content;
	}
	
	public int getTextSize() {
		return textSize;
	}
	
	public void setTextSize(int textSize) {
		this.textSize = textSize;
	}
	
	public ArrayList<Photo> getPhotos() {
		return photos;
	}
	/**
	 * Appends to the photo list; earlier photos are kept and duplicates are not checked.
	 */
	public void setPhoto(Photo photo) {
		photos.add(photo);
	}
	public Poi getLocation() {
		return location;
	}
	public void setLocation(Poi location) {
		this.location = location;
	}
	
	public ArrayList<SimpleContact> getContacts() { 
		return contacts;
	}
	
	/**
	 * Contacts are unique by name. A contact whose name equals an existing one is ignored, even if
	 * its phone differs.
	 */
	public void addContact(SimpleContact contact) {
		for (int i = 0; i < contacts.size(); i++) {
			if (contacts.get(i).getName().equals(contact.getName()))
				return;	
		}
		contacts.add(contact);
	}
	
	public long getDueDate() {
		return dueDate;
	}

	public void setDueDate(long dueDate) {
		this.dueDate = dueDate;
	}

	public boolean isDone() {
		return isDone;
	}

	public void setDone(boolean isDone) {
		this.isDone = isDone;
	}

	public long getCreatedTime() {
		return createdTime;
	}

	public void setCreatedTime(long createdTime) {
		this.createdTime = createdTime;
	}

	public long getUpdatedTime() {
		return updatedTime;
	}

	public void setUpdatedTime(long updatedTime) {
		this.updatedTime = updatedTime;
	}

	public int getImportance() {
		return importance;
	}

	public void setImportance(int importance) {
		this.importance = importance;
	}

	public ArrayList<String> getTags() {
		return tags;
	}

	/**
	 * Rejects the empty string and keeps tags unique by exact, case-sensitive equals, so adding
	 * "work" twice leaves one entry.
	 */
	public void addTag(String tag) {
		if (tag.equals("")) return;
		for (int i=0; i<this.getTags().size(); i++) {
			if (this.getTags().get(i).equals(tag)) return;
		}
		this.getTags().add(tag);
	}
	
	public void removeTag(String tag) {
		for (int i=0; i<this.getTags().size(); i++) {
			if (this.getTags().get(i).equals(tag)) {
				this.getTags().remove(i);
			}
		}
	}
	
	/**
	 * 将临时目录中的photo复制到/notes/[UUID]/中
	 */
	public void checkFiles() {		
		// With an empty UUID there is no target folder, so nothing is copied.
		if (getUUID().length() == 0)
			return;
		
		for (int i=0; i<photos.size(); i++) {
			Photo photo = photos.get(i);
			// Only photos that StorageHelper reports as temporary are copied; photos already under
			// the note's folder are left alone.
			if (StorageHelper.isTemporaryFile(photo.getPhoto().getAbsolutePath())) {
				File dst = new File(photo.getAbsolutePath(this));
				StorageHelper.prepareDir(dst.getParent());
				try {
					FileUtils.copyFile(photo.getPhoto(), dst);
					// The photo is pointed at the copy only after copyFile succeeds. On
					// IOException it keeps its temporary path and the loop goes on, and the
					// temporary file is not removed here.
					photo.setPhoto(dst);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public String getBackground() {
		return background;
	}

	public void setBackground(String textBG) {
		this.background = textBG;
	}
	
	@Override
	public String toString() {
		// Gives the id and name joined by a colon, e.g. 5:Groceries.
		return getId() + ":" + getName();
	}

	/**
	 * Compares by creation time only, in descending order. A note created at 200 gives -1 against
	 * one created at 100, so sorted lists put the newest first. Equal times give 0.
	 */
	@Override
	public int compareTo(Note another) {
		long a = this.getCreatedTime();
		long b = another.getCreatedTime();
		return (a > b) ? -1 : ((a==b) ? 0 : 1);
    }
}
