package com.talvetro.notebook.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * The gadget strip of a note (location, tags, contacts, photos). NoteEdit fills it through
 * Gallery's own adapter and item click members.
 */
public class Gadgetallery extends Gallery {

	public Gadgetallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
