/*
 * Looks up background settings in backgrounds/backgrounds.json from the app assets. Its
 * "backgrounds" array runs parallel to the "textcolors", "footers" and "ficons" arrays, so entries
 * at the same index belong to the same background. The lookup methods find a name's index and
 * return the matching entry, and the drawable methods build asset paths from a background name.
 * Every call reads and parses the file again.
 */
package com.talvetro.notebook.helpers;

import android.content.Context;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class BackgroundHelper {
	
	@SuppressWarnings("unchecked")
	public static ArrayList<String> getBackgrounds(Context context) {
		ArrayList<String> backgrounds = new ArrayList<String>();
		// The top-level JSON value must be an object holding a "backgrounds" array of strings.
		JSONObject jsonObj = (JSONObject)JSONValue.parse(StorageHelper.getAssetFileContent(context, "backgrounds/backgrounds.json"));
		JSONArray jsonBackgrounds = (JSONArray)jsonObj.get("backgrounds");

		for (int i = 0; i < jsonBackgrounds.size(); i++) {
			String background = (String)jsonBackgrounds.get(i);
			backgrounds.add(background);			
		}
		
		return backgrounds;
	}

	@SuppressWarnings("unchecked")
	public static String getCorrespondentTextColor(Context context, String bg) {
		JSONObject jsonObj = (JSONObject)JSONValue.parse(StorageHelper.getAssetFileContent(context, "backgrounds/backgrounds.json"));
		JSONArray jsonBackgrounds = (JSONArray)jsonObj.get("backgrounds");
		JSONArray jsonTextColors = (JSONArray)jsonObj.get("textcolors");

		// This is a linear scan for the first exact match. If "wood" sits at index 2 of
		// backgrounds, textcolors[2] is returned, and a name that is not listed falls through to
		// null.
		for (int i = 0; i < jsonBackgrounds.size(); i++) {
			String background = (String)jsonBackgrounds.get(i);
			if (bg.equals(background)) {
				return (String)jsonTextColors.get(i);
			}
		}
		
		return null;
	}

	@SuppressWarnings("unchecked")
	public static String getCorrespondentFooter(Context context, String bg) {
		JSONObject jsonObj = (JSONObject)JSONValue.parse(StorageHelper.getAssetFileContent(context, "backgrounds/backgrounds.json"));
		JSONArray jsonBackgrounds = (JSONArray)jsonObj.get("backgrounds");
		JSONArray jsonFooters = (JSONArray)jsonObj.get("footers");

		// This uses the same index pairing as the text colour lookup, here with the footers array.
		for (int i = 0; i < jsonBackgrounds.size(); i++) {
			String background = (String)jsonBackgrounds.get(i);
			if (bg.equals(background)) {
				return (String)jsonFooters.get(i);
			}
		}
		
		return null;
	}
	
	@SuppressWarnings("unchecked")
	public static String getCorrespondentFicon(Context context, String bg) {
		JSONObject jsonObj = (JSONObject)JSONValue.parse(StorageHelper.getAssetFileContent(context, "backgrounds/backgrounds.json"));
		JSONArray jsonBackgrounds = (JSONArray)jsonObj.get("backgrounds");
		JSONArray jsonFicons = (JSONArray)jsonObj.get("ficons");

		// This uses the same index pairing again, with the ficons array.
		for (int i = 0; i < jsonBackgrounds.size(); i++) {
			String background = (String)jsonBackgrounds.get(i);
			if (bg.equals(background)) {
				return (String)jsonFicons.get(i);
			}
		}
		
		return null;
	}
	
	public static Drawable getBackgroundDrawable(Context context, String name) {
		// For name "wood" this loads backgrounds/wood_bg.png; the sample and footer methods use
		// wood_sample.png and wood.png. A missing asset yields null.
		return StorageHelper.getAssetDrawable(context, "backgrounds/" + name + "_bg.png");
	}
	
	public static Drawable getBackgroundSampleDrawable(Context context, String name) {
		return StorageHelper.getAssetDrawable(context, "backgrounds/" + name + "_sample.png");
	}

	public static Drawable getBackgroundFooterDrawable(Context context, String name) {
		return StorageHelper.getAssetDrawable(context, "backgrounds/" + name + ".png");
	}
	
}
