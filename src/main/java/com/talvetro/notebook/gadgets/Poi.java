/*
 * A location gadget that holds a latitude, a longitude and a text label. It is built in one of
 * three ways: from a device Location, labelled by reverse geocoding; from a place name, located by
 * forward geocoding; or from a stored JSON object. toJSONObject writes the same three keys the
 * JSON constructor reads. Its trigger is a geo: view intent centred on the point.
 */
package com.talvetro.notebook.gadgets;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.Uri;

import com.talvetro.notebook.utils.Console;

import java.io.Serializable;
import java.util.List;

import org.json.simple.JSONObject;

public class Poi implements Gadget, Serializable {
	public static final int GID = 1101;
	private static final long serialVersionUID = 4209467136068552437L;
	private double latitude;
	private double longitude;
	private String label;
	
	public Poi(Context context, Location loc) {
		setLatitude(loc.getLatitude());
		setLongitude(loc.getLongitude());
		
		try {
			Geocoder geocoder = new Geocoder(context);
			// Takes the first geocoder match. Any failure, including an empty result list, falls
			// through to the catch, which labels the point with its raw coordinates, e.g.
			// 51.5,-0.12.
			Address address = geocoder.getFromLocation(getLatitude(), getLongitude(), 1).get(0);
			StringBuilder builder = new StringBuilder();
			// getMaxAddressLineIndex is inclusive, hence <=. Each line is followed by ", ", so the
			// label ends with a trailing comma and space.
			for (int i=0; i<=address.getMaxAddressLineIndex(); i++)
				builder.append(address.getAddressLine(i)).append(", ");
			setLabel(builder.toString());
		} catch (Exception e) {
			setLabel(new StringBuilder().append(getLatitude()).append(",").append(getLongitude()).toString());
		}
	}
	
	/**
	 * A failed lookup is not softened here: no match throws, and geocoder errors pass to the
	 * caller.
	 */
	public Poi(Context context, String label) throws Exception {
		Console.poke(label);
		Geocoder geocoder = new Geocoder(context);
		List<Address> addresses = geocoder.getFromLocationName(label, 1);
		if (addresses.size() > 0){
			Address address = addresses.get(0);
			setLatitude(address.getLatitude());
			setLongitude(address.getLongitude());
			// The label keeps the name the caller gave, not the geocoder's address text.
			setLabel(label);
		} else {
			throw new Exception();
		}
	}
	
	public String toString(){
		return new StringBuilder(String.valueOf(getLabel())).append(":").append(getLatitude()).append(":").append(getLongitude()).toString();
	}
	
	public Poi (JSONObject json) {
		// If any key is missing, nothing is set: the coordinates stay 0 and the label stays null.
		if (json.containsKey("latitude") && json.containsKey("longitude") && json.containsKey("label")) {
			setLatitude((Double)json.get("latitude"));
			setLongitude((Double)json.get("longitude"));
			setLabel((String)json.get("label"));
		}
	}
	
	public double getLatitude() {
		return latitude;
	}
	
	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}
	
	public double getLongitude() {
		return longitude;
	}
	
	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
	
	public String getLabel() {
		return label;
	}
	
	public void setLabel(String label) {
		this.label = label;
	}
	
	public boolean isEmpty() {
		// Zero on either axis counts as empty, which matches the defaults left by an incomplete
		// JSON object.
		return getLongitude() == 0 || getLatitude() == 0 || getLabel().equals("");
	}

	public String toJSONString() {
		return toJSONObject().toJSONString();
	}
	
	public JSONObject toJSONObject() {
		JSONObject json = new JSONObject();
		json.put("latitude", getLatitude());
		json.put("longitude", getLongitude());
		json.put("label", getLabel());
		return json;
	}
	
	@Override
	public int getGadgetId() {
		return Poi.GID;
	}

	@Override
	public Intent getTrigger(Context context) {
	    // z=18 asks the map app for a close, street-level zoom on the point.
	    Uri geoUri = Uri.parse("geo:" + getLatitude() + "," + getLongitude() + "?z=18");
	    return new Intent(Intent.ACTION_VIEW, geoUri);
	}

	@Override
	public void getLocalTrigger(Context context) {
	}
}
