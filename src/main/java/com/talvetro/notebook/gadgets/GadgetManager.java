/*
 * Builds the list of gadgets shown for one note and supplies the adapter that draws each one as a
 * tile. reloadGadget rebuilds the list from the note in a fixed order: location, tag collection,
 * contact collection, then one tile per photo. Parts that are empty are skipped. The adapter's
 * notifyDataSetChanged runs reloadGadget before notifying views, so changes to the note appear
 * once the adapter is notified. In edit mode, photo tiles get a delete button that removes the
 * photo from the note itself.
 */
package com.talvetro.notebook.gadgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talvetro.notebook.R;
import com.talvetro.notebook.beans.Note;
import com.talvetro.notebook.helpers.UnitHelper;
import com.talvetro.notebook.utils.BitmapUtils;
import com.talvetro.notebook.utils.Console;

import java.util.ArrayList;

/**
 * 
 * 小控件管理器
 *
 */
public class GadgetManager {
	private Note mNote;
	private Context mContext;
	/**
	 * The list stays empty until the first reload or notify.
	 */
	private ArrayList<Gadget> gadgets = new ArrayList<Gadget>();
	private GadgetAdapter gadgetAdapter = new GadgetAdapter();
	private int textColor = Color.parseColor("#000000");	// text color for gadget labels
	/**
	 * When true, getView adds a delete button to each photo tile.
	 */
	private boolean isEdit = false;
	
	public GadgetManager(Context context, Note mNote) {
		this.mNote = mNote;
		this.mContext = context;
	}
	
	public ArrayList<Gadget> getGadgets() {
		return gadgets;
	}
	
	public GadgetAdapter getGadgetAdapter() {
		return gadgetAdapter;
	}

	public boolean isEdit() {
		return isEdit;
	}

	public void setEdit(boolean isEdit) {
		this.isEdit = isEdit;
	}
	
	public int getTextColor() {
		return textColor;
	}
	
	public void setTextColor(int textColor) {
		this.textColor = textColor;
	}
	
	/**
	 * This method will reload gadget array list
	 *  
	 */
	public void reloadGadget() {
		Console.poke();
		// Empties the same list object in place, so references returned by getGadgets see the
		// rebuilt contents.
		gadgets.removeAll(gadgets);
		
		// A location counts only when Poi.isEmpty is false: both coordinates are non-zero and the
		// label is non-empty.
		if (this.mNote.getLocation() != null && !this.mNote.getLocation().isEmpty()) {
			gadgets.add(this.mNote.getLocation());
		}
		
		if (this.mNote.getTags() != null && this.mNote.getTags().size() > 0) {
			gadgets.add(new TagCollection(this.mNote.getTags()));
		}

		if (this.mNote.getContacts() != null && this.mNote.getContacts().size() > 0) {
			gadgets.add(new ContactCollection(this.mNote.getContacts()));
		}
		
		// Each photo gets its own tile, while all tags and all contacts each collapse into one
		// collection tile.
		for (int i = 0; i < this.mNote.getPhotos().size(); i++) {
			gadgets.add(this.mNote.getPhotos().get(i));
		}
	}
	
	public class GadgetAdapter extends BaseAdapter {

		/**
		 * Private, so only the manager can create the adapter; its single instance is held in
		 * gadgetAdapter.
		 */
		private GadgetAdapter() {
		}

		@Override
		public int getCount() {
			return gadgets.size();
		}

		@Override
		public Object getItem(int position) {
			return gadgets.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Builds a new container and image view on every call, without reusing convertView. The
		 * image is a 160 dp square, e.g. 320 px at density 2.0.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Draw the view

			
			RelativeLayout container = new RelativeLayout(mContext);
			ImageView iv = new ImageView(mContext);
			float density = UnitHelper.getDensity(mContext);
			// 160 dp in pixels.
			int maxSize = (int) (160 * density);
			iv.setLayoutParams(new ViewGroup.LayoutParams(maxSize, maxSize));
			container.addView(iv);
			
			// The gadget id chooses what is drawn; an id not listed below leaves a blank square.
			switch (getGadgets().get(position).getGadgetId()) {
			case Photo.GID:
				Photo photo = (Photo) getGadgets().get(position);
				Bitmap bitmap = BitmapUtils.getThumbnail(photo.getPhoto(), maxSize);
				
				iv.setImageBitmap(bitmap);
				if(isEdit()){
					ImageView iv_delete = new ImageView(mContext);
					// The list position is stored as the view's tag, so the click handler can tell
					// which gadget was tapped.
					iv_delete.setTag(position);
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams (RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					// A 100 dp top margin.
					params.setMargins(0, (int) (100*density), 0, 0);
					iv_delete.setLayoutParams(params);
					iv_delete.setImageResource(R.drawable.note_btn_delete);
					iv_delete.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Console.poke();
							int position = (Integer)v.getTag();
							Photo deletePhoto = (Photo)GadgetManager.this.getGadgets().get(position);
							// Matches the note's photos against the tapped one by absolute file
							// path and removes the matches from the note's own list.
							for ( int i = 0 ; i < mNote.getPhotos().size(); i++) {
								Photo photo = mNote.getPhotos().get(i);
								if (photo.getPhoto().getAbsolutePath().equals(deletePhoto.getPhoto().getAbsolutePath())) {
									mNote.getPhotos().remove(i);
								}
							}
							// Through the override below, this reloads the gadget list, so the
							// deleted photo's tile goes away.
							gadgetAdapter.notifyDataSetChanged();
						}
					});
					container.addView(iv_delete);
				}
				break;
				
			case Poi.GID:
				iv.setImageResource(R.drawable.post_it_location);
				break;
			case TagCollection.GID:
				iv.setImageResource(R.drawable.post_it_tag);
				TextView tagNumTV = new TextView(mContext);
				RelativeLayout.LayoutParams tagCountParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT); // 设置TextView的布局样式
				tagCountParams.setMargins(UnitHelper.getPixelFromDip(mContext, 80), UnitHelper.getPixelFromDip(mContext, 80), 0, 0); // 设置控件位置
				tagNumTV.setLayoutParams(tagCountParams); 
				// The count is read from the note's live tag list, not from the collection gadget.
				tagNumTV.setText(Integer.toString(mNote.getTags().size())); // 设置序号
				container.addView(tagNumTV);
				break;
			case ContactCollection.GID:
				iv.setImageResource(R.drawable.post_it_contact);
				TextView contactNumTV = new TextView(mContext);
				RelativeLayout.LayoutParams contactCountParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT); // 设置TextView的布局样式
				contactCountParams.setMargins(UnitHelper.getPixelFromDip(mContext, 80), UnitHelper.getPixelFromDip(mContext, 80), 0, 0); // 设置控件位置
				contactNumTV.setLayoutParams(contactCountParams); 
				contactNumTV.setText(Integer.toString(mNote.getContacts().size())); // 设置序号
				container.addView(contactNumTV);
				break;
			case SimpleContact.GID:
				SimpleContact contact = (SimpleContact) getGadgets().get(position);
				iv.setImageResource(R.drawable.post_it_contact);
				TextView tv = new TextView(mContext);
				RelativeLayout.LayoutParams nameParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT); // 设置TextView的布局样式
				nameParams.addRule(RelativeLayout.CENTER_HORIZONTAL); // 设置水平居中
				nameParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);  // 设置居下
				tv.setLayoutParams(nameParams); 
				tv.setTextColor(mContext.getResources().getColor(R.color.black)); // 设置TextView的字体颜色
				tv.setText(contact.getName()); // 设定TextView的显示文字
				// This later call wins, so the manager's textColor replaces the black set above.
				tv.setTextColor(getTextColor());	// 设置TextView的字体颜色
				container.addView(tv);
				break;
			}
			
			iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
			
			
			return container;
		}
		
		/**
		 * Rebuilds the gadget list from the note before views redraw. The reload must come first,
		 * or views would read the old list.
		 */
		@Override
		public void notifyDataSetChanged() {
			Console.poke();
			reloadGadget();
			super.notifyDataSetChanged();
		}
	}
	
}
