/*
 * Every lookup walks the sections in order and subtracts each block's size (rows plus one header)
 * until the position falls inside a block. View types are laid out with the header as 0 and each
 * section's types shifted past those of earlier sections. This keeps convertView recycling within
 * a single type.
 */
package com.talvetro.notebook.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import com.talvetro.notebook.R;

import java.util.ArrayList;

/**
 * A list of titled sections: each section is a header row (layout list_header) followed by the
 * rows of its own adapter. Positions count the headers, so getItem(position) of a row gives the
 * section adapter's item and of a header gives the title.
 */
public class GroupListAdapter extends BaseAdapter {
	private static final int TYPE_HEADER = 0;

	private final ArrayAdapter<String> headers;
	private final ArrayList<Adapter> sections = new ArrayList<Adapter>();

	public GroupListAdapter(Context context) {
		headers = new ArrayAdapter<String>(context, R.layout.list_header, R.id.list_header_title);
	}

	public void addSection(String title, Adapter adapter) {
		headers.add(title);
		sections.add(adapter);
	}

	@Override
	public int getCount() {
		int count = 0;
		for (Adapter section : sections) {
			count += section.getCount() + 1;
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		// Example with sections of 2 and 3 rows: position 4 skips the first block of size 3 and
		// becomes 1, which is the second section's first row, item 0.
		for (int i = 0; i < sections.size(); i++) {
			int size = sections.get(i).getCount() + 1;
			if (position == 0) {
				return headers.getItem(i);
			}
			if (position < size) {
				return sections.get(i).getItem(position - 1);
			}
			position -= size;
		}
		// A position past the last row returns null rather than throwing.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// The header type first, then each section's types in turn
		int total = 1;
		for (Adapter section : sections) {
			total += section.getViewTypeCount();
		}
		return total;
	}

	@Override
	public int getItemViewType(int position) {
		// Section types start at 1, so a section's own type 0 never collides with TYPE_HEADER.
		// With two sections of 2 types each, the first uses 1–2, the second 3–4, and
		// getViewTypeCount reports 5.
		int type = 1;
		for (Adapter section : sections) {
			int size = section.getCount() + 1;
			if (position == 0) {
				return TYPE_HEADER;
			}
			if (position < size) {
				return type + section.getItemViewType(position - 1);
			}
			position -= size;
			type += section.getViewTypeCount();
		}
		return IGNORE_ITEM_VIEW_TYPE;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// Headers cannot be clicked. Positions past the end get IGNORE_ITEM_VIEW_TYPE, which is
		// not TYPE_HEADER, so they count as enabled.
		return getItemViewType(position) != TYPE_HEADER;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		for (int i = 0; i < sections.size(); i++) {
			int size = sections.get(i).getCount() + 1;
			if (position == 0) {
				// The headers ArrayAdapter inflates list_header and writes the title into
				// list_header_title, recycling convertView when one of the header type is passed
				// in.
				return headers.getView(i, convertView, parent);
			}
			if (position < size) {
				return sections.get(i).getView(position - 1, convertView, parent);
			}
			position -= size;
		}
		return null;
	}
}
