/*
 * Fetches the list of payment methods from the server and turns the JSON reply into PaymentMethod
 * objects. list sends a GET to the paymentprofile path with no data, hands the raw reply to parse,
 * and passes the result or a failure message to the callback. parse walks the array under "result"
 * and copies each entry's name, identifier, icon and two integer arrays.
 */
package com.talvetro.gamecenter.resource;

import com.talvetro.gc.property.Property;
import com.talvetro.gc.request.DataRequest;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PaymentMethod extends Property {
	/**
	 * This is the callback for list. Its onFail, inherited from RequestCallback, also receives the
	 * message for a JSON parse error.
	 */
	public interface ListCallback extends RequestCallback {
		void onSuccess(PaymentMethod[] methods);
	}

	private static final String KEY_NAME = "name";
	private static final String KEY_IDENTIFIER = "identifier";
	private static final String KEY_LIST_VALUES = "list_values";
	private static final String KEY_ACTUAL_VALUES = "actual_values";
	private static final String KEY_ICON_URL = "icon";

	private static final long serialVersionUID = -4222981340029465608L;

	public String name;

	public String identifier;

	public int[] listValues;

	public int[] actualValues;

	public String iconUrl;

	/**
	 * Returns null, not an empty array, when data is null or empty. Every key is read with an
	 * org.json getter that throws JSONException if the key is missing, so one incomplete entry
	 * fails the whole parse. For example, a result array holding one entry with list_values
	 * [10,20] and actual_values [9,18] gives one method with listValues {10, 20} and actualValues
	 * {9, 18}.
	 */
	public static PaymentMethod[] parse(String data) throws JSONException {
		PaymentMethod[] pms = null;
		if (data != null && data.length() > 0) {
			JSONObject jo = new JSONObject(data);
			JSONArray ja = jo.getJSONArray("result");
			int size = ja.length();
			pms = new PaymentMethod[size];
			for (int i = 0; i < size; i++) {
				PaymentMethod pm = new PaymentMethod();
				JSONObject joPM = ja.getJSONObject(i);
				pm.name = joPM.getString(KEY_NAME);
				pm.identifier = joPM.getString(KEY_IDENTIFIER);
				pm.iconUrl = joPM.getString(KEY_ICON_URL);
				JSONArray jaLV = joPM.getJSONArray(KEY_LIST_VALUES);
				int sizeLV = jaLV.length();
				pm.listValues = new int[sizeLV];
				for (int ic = 0; ic < sizeLV; ic++)
					pm.listValues[ic] = jaLV.getInt(ic);
				// actual_values is sized on its own; no code compares its length with list_values.
				JSONArray jaAV = joPM.getJSONArray(KEY_ACTUAL_VALUES);
				int sizeAV = jaAV.length();
				pm.actualValues = new int[sizeAV];
				for (int ic = 0; ic < sizeAV; ic++)
					pm.actualValues[ic] = jaAV.getInt(ic);
				pms[i] = pm;
			}
		}
		return pms;
	}

	public static void list(final ListCallback cb) {
		DataRequest request = new DataRequest() {
			@Override
			public String getPath() {
				return "paymentprofile";
			}

			@Override
			public String getMethod() {
				return "GET";
			}

			@Override
			public HashMap<String, String> getData() {
				return null;
			}

			@Override
			public void onFail(String output) {
				if (cb != null) {
					cb.onFail(output);
				}
			}

			@Override
			public void onSuccess(String output) {
				// With a null callback the request is still sent and the reply is dropped. An
				// empty reply reaches onSuccess as null, because parse returns null for it.
				if (cb != null) {
					try {
						cb.onSuccess(PaymentMethod.parse(output));
					} catch (JSONException e) {
						cb.onFail("Parse JSON object error");
					}
				}
			}

			@Override
			protected boolean parseJsonRequired() {
				return false;
			}
		};
		request.makeRequest();
	}

}
