/*
 * Fetches one promoted item from a server and hands it back through a callback. getAD reads the
 * channel identifier from DGCInternal and fails at once if there is none. Otherwise it sends a GET
 * request to the path in the server_ad string resource, with channels_id as its only parameter.
 * parseToAd turns the response body into a NoteAd, whose public fields hold the parsed values.
 */
package com.talvetro.notebook.beans;

import com.talvetro.gc.DGCInternal;
import com.talvetro.gc.request.DataRequest;
import com.talvetro.notebook.R;

import java.util.HashMap;

import org.json.JSONObject;

public class NoteAd { 
	public String id;
	public String pic;
	public String text;
	public String type;
	public String url;
	public String packageName; //推广应用的包名
	public long created;
	public long updated;
	
	public interface getNoteAdCallback {
		public void onSuccess(NoteAd ad);
		public void onFail(String err);
	}
	
	public static final void getAD(final getNoteAdCallback cb) {
		final String channels_id = DGCInternal.getInstance().getChannelIdentifier();
		// Without a channel id there is nothing to query, so the callback fails at once and no
		// request is sent.
		if (channels_id == null || channels_id.equals("")) {
			if (cb != null)
				cb.onFail("no channels_id");
			return;
		}
		
		new DataRequest()  {
			
			@Override
			public String getPath() {
				// Falls back to an empty path when DGCInternal has no application context, because
				// the resource string cannot be read without it.
				return DGCInternal.getInstance().getApplicationConext() != null ? DGCInternal.getInstance().getApplicationConext().getString(R.string.server_ad) : "";
			}
			
			@Override
			public String getMethod() {
				return "GET";
			}
			
			@Override
			public HashMap<String, String> getData() {
				HashMap<String, String> h_data = new HashMap<String, String>(1);
				h_data.put("channels_id", channels_id);
				return h_data;
			}

			@Override
			public void onFail(String msg) {
				if (cb != null)
					cb.onFail(msg);
			}

			@Override
			public void onSuccess(String data) {
				// The ad passed here may be null, because parseToAd returns null for any body it
				// cannot read.
				if (cb != null)
					cb.onSuccess(parseToAd(data));
			}
		}.makeRequest();	
	}
	
	/**
	 * Expects a body holding a result object with all eight keys. A missing key or a wrong type
	 * throws inside the try, and the method then returns null rather than a partly filled ad.
	 */
	private static NoteAd parseToAd(String jsonStr) {
		NoteAd ad = new NoteAd();
		try {
			JSONObject adObj = new JSONObject(jsonStr);
			adObj = adObj.getJSONObject("result");
			ad.id = adObj.getString("id");
			ad.pic = adObj.getString("pic");
			ad.text = adObj.getString("text");
			ad.type = adObj.getString("type");
			ad.url = adObj.getString("url");
			ad.packageName = adObj.getString("package");
			ad.created = adObj.getLong("created");
			ad.updated = adObj.getLong("updated");
			return ad;
		} catch (Exception e) {
			return null;
		}

	}
}
