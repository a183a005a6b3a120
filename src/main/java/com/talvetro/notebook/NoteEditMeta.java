/*
 * Edits the metadata of a note passed in the launching intent's "note" extra: importance, due
 * date, contacts, tags and location. onCreate reads the note and finishes at once if it is
 * missing; initialWidgets then binds the views and rebuilds the contact and tag rows from mNote.
 * Every edit path except the rating listener changes mNote and calls initialWidgets again to
 * redraw. Confirm returns the note under "note" with RESULT_OK, and cancel returns
 * RESULT_CANCELED. A location lookup shows a progress dialog, listens to the network provider and
 * starts a thread that posts a timeout to mHandler after 10 seconds.
 */
package com.talvetro.notebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.googlecode.android.widgets.DateSlider.DateSlider;
import com.googlecode.android.widgets.DateSlider.DateTimeSlider;
import com.talvetro.notebook.beans.Note;
import com.talvetro.notebook.gadgets.Poi;
import com.talvetro.notebook.gadgets.SimpleContact;
import com.talvetro.notebook.helpers.MessageHelper;
import com.talvetro.notebook.utils.CalendarUtils;
import com.talvetro.notebook.utils.Console;

import java.util.ArrayList;
import java.util.Calendar;

public class NoteEditMeta extends Activity{
	
	/**
	 * What code mHandler switches on, posted by the timeout thread that startLocate starts.
	 */
	static final int MSG_GPS_REQUEST_TIMEOUT	=	1;
	
	/**
	 * Ids passed to showDialog and dismissDialog; onCreateDialog switches on them to build each
	 * dialog.
	 */
	private static final int DIALOG_DATETIME_PICKER	=	10;
	private static final int DIALOG_LOCATING	=		20;
	private static final int DIALOG_CHOOSE_LOCATOR		=	30;
	private static final int DIALOG_INPUT_ADDRESS	=	40;
	
	/**
	 * Request code for the contact picker, matched again in onActivityResult.
	 */
	private static final int REQUEST_PICK_CONTACT	=	1010;
	
	/**
	 * The note being edited, set only in onCreate; the handlers change this object directly, and
	 * confirm serializes it back to the caller.
	 */
	private Note mNote;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.note_meta);
		
		// With no "note" extra the activity finishes and returns before initialWidgets, so no
		// listener ever runs against a null mNote.
		Bundle bundle = getIntent().getExtras();
		if(bundle != null && bundle.containsKey("note")){
			mNote = (Note) bundle.get("note");
			Console.poke("with note: " + mNote.toString());
		}
		else {
			finish();
			return;
		}
		
		initialWidgets();
	}

	/**
	 * Safe to call again after each change: both row containers are emptied before they are
	 * refilled, so repeated calls never duplicate rows, and the button listeners are simply
	 * reassigned.
	 */
	private void initialWidgets() {
		final Context context = this;
		final TextView textDuedate = (TextView) findViewById(R.id.note_meta_value_duedate);
		final RatingBar ratingImportance = (RatingBar) findViewById(R.id.note_meta_value_importance);
		
		Button btnDuedate = (Button) findViewById(R.id.note_meta_btn_duedate);
		Button btnContacts = (Button) findViewById(R.id.note_meta_btn_contacts);
		Button btnTags = (Button) findViewById(R.id.note_meta_btn_tags);
		Button btnConfirm = (Button) findViewById(R.id.note_meta_btn_confirm);
		Button btnCancel = (Button) findViewById(R.id.note_meta_btn_cancel);
		
		
		final LinearLayout contactsContainer = (LinearLayout) findViewById(R.id.note_meta_value_contacts_layout);
		final LinearLayout tagsContainer = (LinearLayout) findViewById(R.id.note_meta_value_tags_layout);
			
		// The bar is refreshed from the note on every call, and the listener below writes user
		// changes straight back without a redraw.
		ratingImportance.setRating(mNote.getImportance());
		ratingImportance.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener(){
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating,boolean fromUser) {
				// The cast truncates fractional ratings.
				mNote.setImportance((int) rating);
			}
		});
		
		Console.log(mNote.getTags().toString());
		
		long timeDuedate = mNote.getDueDate();
		// A due date of zero or less counts as unset; the date slider stores 0 when it gets no
		// date.
		if(timeDuedate > 0){
			textDuedate.setText(CalendarUtils.formatShort(timeDuedate));
		}else {
			textDuedate.setText(getString(R.string.not_set));
		}
		

		// Clearing first is what makes redrawing by calling initialWidgets again correct.
		contactsContainer.removeAllViews();
		final ArrayList<SimpleContact> contacts = mNote.getContacts();
		if(contacts != null && contacts.size() > 0)
			for(int i = 0; i < contacts.size(); i++){
				
				LinearLayout contactLayout = new LinearLayout(context);
				LinearLayout.LayoutParams contactLayoutParams = new LinearLayout.LayoutParams(
						LayoutParams.FILL_PARENT,
						LayoutParams.WRAP_CONTENT
				);
				contactLayoutParams.setMargins(0, 2, 0, 2);
				contactLayout.setOrientation(LinearLayout.HORIZONTAL);
				contactLayout.setLayoutParams(contactLayoutParams);
				
				TextView textContactName = new TextView(context);
				textContactName.setPadding(5, 0, 0, 0);
				textContactName.setLayoutParams(new LinearLayout.LayoutParams(
						LayoutParams.FILL_PARENT,
						LayoutParams.FILL_PARENT
				));
				textContactName.setGravity(Gravity.CENTER_VERTICAL);
				textContactName.setTextColor(getResources().getColor(R.color.brown));
				textContactName.setText(contacts.get(i).getName());
				textContactName.setTextSize(15);
				
				ImageView btnDelete = new ImageView(context);
				// The view tag carries the contact itself; the cast below selects
				// List.remove(Object), which matches by equals, rather than remove(int) by index.
				btnDelete.setTag(contacts.get(i));
				btnDelete.setLayoutParams(new LayoutParams(
						LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT
				));
				btnDelete.setImageResource(R.drawable.icon_close);
				btnDelete.setOnClickListener(new View.OnClickListener() {
					@Override 
					public void onClick(View v) {
						contacts.remove((SimpleContact)v.getTag());
						initialWidgets();
					}
				});

				
				
				// The delete icon is added before the name so it sits at the left of each row.
				contactLayout.addView(btnDelete);
				contactLayout.addView(textContactName);
				contactsContainer.addView(contactLayout);
			}

		
		tagsContainer.removeAllViews();	
		final ArrayList<String> tags = mNote.getTags();
		if(tags != null && tags.size() > 0)
			for(int i = 0; i < tags.size(); i++){
				
				LinearLayout tagsLayout = new LinearLayout(context);
				LinearLayout.LayoutParams tagLayoutParams = new LinearLayout.LayoutParams(
						LayoutParams.FILL_PARENT,
						LayoutParams.WRAP_CONTENT
				);
				tagLayoutParams.setMargins(0, 2, 0, 2);
				tagsLayout.setOrientation(LinearLayout.HORIZONTAL);
				tagsLayout.setLayoutParams(tagLayoutParams);
				
				TextView textTagName = new TextView(context);
				textTagName.setPadding(5, 0, 0, 0);
				textTagName.setLayoutParams(new LinearLayout.LayoutParams(
						LayoutParams.FILL_PARENT,
						LayoutParams.FILL_PARENT
				));
				textTagName.setGravity(Gravity.CENTER_VERTICAL);
				textTagName.setTextColor(getResources().getColor(R.color.brown));
				textTagName.setTextSize(15);
				textTagName.setText(tags.get(i));
				
				ImageView btnDelete = new ImageView(context);
				// The tag text is stored on the icon so that the click handler can pass the same
				// value to removeTag.
				btnDelete.setTag(tags.get(i));
				btnDelete.setLayoutParams(new LayoutParams(
						LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT
				));
				btnDelete.setImageResource(R.drawable.icon_close);
				btnDelete.setOnClickListener(new View.OnClickListener() {
					@Override 
					public void onClick(View v) {
						Console.log((String)v.getTag());
						mNote.removeTag((String)v.getTag());
						initialWidgets();
					}
				});

				
				tagsLayout.addView(btnDelete);
				tagsLayout.addView(textTagName);
				tagsContainer.addView(tagsLayout);
			}

		
		
		// One shared listener serves all five buttons and dispatches on the view id.
		btnDuedate.setOnClickListener(onClickListener);
		btnConfirm.setOnClickListener(onClickListener);
		btnCancel.setOnClickListener(onClickListener);
		btnContacts.setOnClickListener(onClickListener);
		btnTags.setOnClickListener(onClickListener);
	}
	
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The tag field is read on every click, not just for the tag button, so confirm can
			// pick up text that was typed but never added.
			final EditText textTag = (EditText) findViewById(R.id.note_meta_edit_tags);
			
			String tag = textTag.getText().toString().trim();
			
			switch(v.getId()){
				case R.id.note_meta_btn_duedate:
					showDialog(DIALOG_DATETIME_PICKER);
					break;
				case R.id.note_meta_btn_contacts:	
					Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
					startActivityForResult(intent, REQUEST_PICK_CONTACT);
					break;
					
				case R.id.note_meta_btn_tags:
					// Input is trimmed first, so "   " becomes "" and shows a toast instead of
					// adding an empty tag.
					if(tag.equals("")){
						Toast.makeText(NoteEditMeta.this, "输入为空，请输入！", Toast.LENGTH_SHORT).show();
					}else {
						mNote.addTag(tag);
						textTag.setText("");
						initialWidgets();
					}
					
					break;
					
				case R.id.note_meta_btn_confirm:
					// A pending non-empty tag in the field is added before returning, so it is not
					// lost.
					if(!tag.equals("")){
						mNote.addTag(tag);
					}
					
					Intent i = new Intent();
					Bundle bundle= new Bundle();
					// Uses the same "note" key that onCreate reads; Note has to be Serializable
					// for putSerializable.
					bundle.putSerializable("note", mNote);
					i.putExtras(bundle);
					setResult(RESULT_OK, i);
					finish();
					break;
				case R.id.note_meta_btn_cancel:
					// Cancel returns no data, and the caller gets only the result code.
					setResult(RESULT_CANCELED, null);
					finish();
					break;
					
				default:
					break;
			}
		}
	};
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Activity-managed dialogs are built here once per id and reused by later showDialog
		// calls, so the listeners attached below persist.
		Dialog dialog = null;

		switch(id){
			case DIALOG_DATETIME_PICKER:
				// The slider opens at the current time, not at the note's existing due date.
				dialog = new DateTimeSlider(this, mDateTimeSetListener, Calendar.getInstance());
				break;
				
			case DIALOG_LOCATING:
				dialog = ProgressDialog.show(this, "", getString(R.string.dialog_locating));
				break;
				
			case DIALOG_CHOOSE_LOCATOR:
				final AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(getString(R.string.dialog_choose_locator));
				// The array order fixes the item indexes: 0 is GPS lookup and 1 is address entry,
				// matching the cases below.
				builder.setItems(new String []{getString(R.string.by_gps),getString(R.string.by_address)}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int item) {
						switch(item){
							case 0 :
								startLocate();
								dialog.dismiss();
								break;
								
							case 1 :
								dialog.dismiss();
								showDialog(DIALOG_INPUT_ADDRESS);
								break;
								
							default:
								break;
						}
						initialWidgets();
					}
				});
				dialog = builder.create();
				break;
				
			case DIALOG_INPUT_ADDRESS:
				dialog = new Dialog(this);
				dialog.setTitle(getString(R.string.by_address));
				dialog.setContentView(R.layout.dialog_address);
				// These views are looked up in the dialog's own layout, not the activity's.
				final Button btnConfirm = (Button) dialog.findViewById(R.id.dialog_address_btn_confirm);
				final Button btnCancel = (Button) dialog.findViewById(R.id.dialog_address_btn_cancel);
				final EditText textAddress = (EditText) dialog.findViewById(R.id.dialog_address_text);
				
				btnConfirm.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Any exception from the address lookup shows a toast and leaves the
						// dialog open for another try; it is dismissed only after a location is
						// set.
						try{
							Console.log("Addr:" + textAddress.getText().toString());
							Poi poi = new Poi(NoteEditMeta.this, textAddress.getText().toString());
							mNote.setLocation(poi);
							initialWidgets();
							dismissDialog(DIALOG_INPUT_ADDRESS);
						}catch(Exception e){
							MessageHelper.toast(NoteEditMeta.this, getString(R.string.notice_locate_failed));
						}
					}
				});
				
				btnCancel.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						dismissDialog(DIALOG_INPUT_ADDRESS);
					}
				});
				break;
				
			default:
				break;
		}
		return dialog;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode == RESULT_OK){
			switch(requestCode){
				case REQUEST_PICK_CONTACT:
					// The last segment of the picked contact's URI is its id, used to query that
					// contact's phone rows.
					String id = data.getData().getLastPathSegment();
					Cursor c = managedQuery(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
							ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?", new String[] {id}, null);
					// A contact with no phone rows gives a toast and is not added; otherwise only
					// the first row builds the SimpleContact.
					if (c.getCount() == 0) {
						MessageHelper.toast(this, getString(R.string.toast_no_phone));
						return;
					}else {
						c.moveToFirst();
						
						SimpleContact contact = 
								new SimpleContact(c);
						Console.log(contact);
						mNote.addContact(contact);
						initialWidgets();
					}
					break;
					
				default:
					break;
			}
		}
		
		
	}
	
	/**
	 * The result replaces any earlier due date.
	 */
	private DateSlider.OnDateSetListener mDateTimeSetListener =
		new DateSlider.OnDateSetListener() {
	      @Override
	      public void onDateSet(DateSlider view, Calendar selectedDate) {
	    	  // Stays 0 when no date comes back, which initialWidgets shows as not set.
	    	  long time = 0;
	    	  // Dividing then multiplying by the interval in milliseconds floors the time to a
	    	  // multiple of it; with a 5-minute interval (300000 ms), 1,000,123,456 ms becomes
	    	  // 3333 × 300000 = 999,900,000 ms.
	    	  if(selectedDate != null){
	    		  // round down to the slider's minute interval
	    		  time = selectedDate.getTimeInMillis() / 
	    				  (DateTimeSlider.MINUTEINTERVAL * 60 * 1000) * (DateTimeSlider.MINUTEINTERVAL * 60 * 1000);
	    	  }
	    	  
	    	  // Any earlier due date is overwritten, and the redraw shows the new value.
	    	  mNote.setDueDate(time);
	    	  initialWidgets();
	      }
	    };
	    
	    
	/**
	 * Created on the UI thread, so messages from the timeout thread are handled there, where
	 * dialogs may be touched.
	 */
	protected Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
			case MSG_GPS_REQUEST_TIMEOUT:
				dismissDialog(DIALOG_LOCATING);
				MessageHelper.toast(NoteEditMeta.this, getString(R.string.toast_locate_failed));
				break;
			}
			
			super.handleMessage(msg);
		}
	};
	LocationManager mLocationManager;
	/**
	 * Shows the locating dialog, then either fails at once or starts both the timeout and the
	 * location request; the first of them to finish dismisses the dialog.
	 */
	private void startLocate(){
		showDialog(DIALOG_LOCATING);
		// AIRPLANE_MODE_ON is read with a default of 0; any nonzero value means airplane mode is
		// on, so no location request is made.
		int isAirplaneModeOn = Settings.System.getInt(getContentResolver(), 
                Settings.System.AIRPLANE_MODE_ON, 0);
		 if (isAirplaneModeOn != 0 ){
			 dismissDialog(DIALOG_LOCATING);
			 MessageHelper.toast(NoteEditMeta.this, getString(R.string.toast_locate_failed));
		 }else{
		 
			// posts a timeout message after 10 seconds
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// An interrupted sleep is only logged, and the timeout message is still
						// sent.
						Thread.sleep(10000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					mHandler.sendEmptyMessage(MSG_GPS_REQUEST_TIMEOUT);
				}
			}).start();
			
			mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
	        // A minimum time and distance of 0 ask for updates as often as the network provider
	        // offers them; the listener unregisters itself after the first fix or failure.
	        mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
	    }
	}
	
	
	/**
	 * Each failure callback and the first location fix dismiss the locating dialog and remove this
	 * listener, so one request yields at most one result.
	 */
	LocationListener locationListener = new LocationListener() {

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			Console.poke();
			// Any status other than available ends the attempt and unregisters the listener.
			if(status!=LocationProvider.AVAILABLE){
				dismissDialog(DIALOG_LOCATING);
				MessageHelper.toast(NoteEditMeta.this, getString(R.string.toast_locate_failed));
				mLocationManager.removeUpdates(this);
			}
		}
		
		@Override
		public void onProviderEnabled(String provider) {
			Console.poke();
		}
		
		@Override
		public void onProviderDisabled(String provider) {
			Console.poke();
			// Turning the provider off during a lookup counts as a failure.
			dismissDialog(DIALOG_LOCATING);
			MessageHelper.toast(NoteEditMeta.this, getString(R.string.toast_locate_failed));
			mLocationManager.removeUpdates(this);
		}
		
		@Override
		public void onLocationChanged(Location location) {
			Console.poke();
			
			// Updates are removed before the note changes, so a burst of fixes cannot set the
			// location twice.
			mLocationManager.removeUpdates(this);
			// Stores the fix as a Poi on the note and redraws.
			mNote.setLocation(new Poi(NoteEditMeta.this, location));
			initialWidgets();
			dismissDialog(DIALOG_LOCATING);
		}
	};


}
