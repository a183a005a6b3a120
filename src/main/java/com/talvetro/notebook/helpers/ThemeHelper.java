/*
 * Reads files for the active theme from the app assets under themes/<theme>/, where getTheme
 * always returns "default", either as text or as a Drawable; both return null when the asset
 * cannot be opened. The icon and background name lists come from that theme's theme.json, which is
 * parsed on first request and kept in static lists shared by all callers.
 */
package com.talvetro.notebook.helpers;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.talvetro.notebook.beans.Theme;
import com.talvetro.notebook.utils.Console;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class ThemeHelper {
    private static ArrayList<String> icons = new ArrayList<String>();
    private static ArrayList<String> backgrounds = new ArrayList<String>();

    private static Theme mTheme = new Theme();

    /**
     * The stream is closed by try-with-resources, and IOUtils.toString without a charset decodes
     * with the platform default.
     */
    public static String getFileContent(Context context, String res) {
        String fileName = "themes/" + getTheme() + "/" + res;
        String result = null;
        try (InputStream is = context.getAssets().open(fileName)) {
            result = IOUtils.toString(is);
        } catch (IOException e) {
        }
        return result;
    }

    public static Drawable getDrawable(Context context, String res) {
        String fileName = "themes/" + getTheme() + "/" + res;
        Console.log(fileName);

        Drawable result = null;
        try (InputStream is = context.getAssets().open(fileName)) {
            result = Drawable.createFromStream(is, null);
        } catch (IOException e) {
        }
        return result;
    }

    public static String getTheme() {
        return "default";
    }

    /**
     * loadConfig fills both lists, so the first call to either getter also fills the other. An
     * empty list counts as not loaded, so a theme.json with no icons is read again on every call.
     */
    public static ArrayList<String> getIcons(Context context) {
        if (icons.size() == 0) {
            loadConfig(context);
        }
        return icons;
    }

    public static ArrayList<String> getBackgrounds(Context context) {
        if (backgrounds.size() == 0) {
            loadConfig(context);
        }
        return backgrounds;
    }

    /**
     * Each list is cleared before it is refilled, so a reload replaces the entries rather than
     * appending to them.
     */
    private static void loadConfig(Context context) {
        JSONObject config = (JSONObject)JSONValue.parse(getFileContent(context, "theme.json"));
        JSONArray jIcons = (JSONArray)config.get("icons");
        JSONArray jBackgrounds = (JSONArray)config.get("backgrounds");

        icons.clear();
        for (int i = 0; i < jIcons.size(); i++) {
            icons.add((String)jIcons.get(i));
        }

        backgrounds.clear();
        for (int i = 0; i < jBackgrounds.size(); i++) {
            backgrounds.add((String)jBackgrounds.get(i));
        }
    }
}
