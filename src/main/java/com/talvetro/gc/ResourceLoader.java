/*
 * Loads app-side data for the SDK through a Context: drawables by id, a channel identifier read
 * from an asset text file, and a channel id cached once in private preferences.
 */
package com.talvetro.gc;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ResourceLoader {
    private Resources mServiceResources;
    private Context mContext;

    public ResourceLoader(Context context) {
        mContext = context;
        mServiceResources = context.getResources();
    }

    public Drawable getDrawable(int resId) {
        Resources res = mServiceResources;
        Drawable drawable;

        // A missing id is logged and turned into null, so callers must handle a null drawable.
        try {
            drawable = res.getDrawable(resId);
        } catch (Resources.NotFoundException e) {
            Log.e("DGC", "resource id " + resId + " not found, please place this drawble to your package resource folder");
            drawable = null;
        }

        return drawable;
    }

    /**
     * 从assets中读取渠道标识符的字符串
     * @return 渠道标识符，读取失败时为null
     */
    public String readChannelIdentifier() {
        AssetManager assetManager = mContext.getResources().getAssets();
        InputStream inputStream = null;
        ByteArrayOutputStream baos = null;

        String channelId = null;

        try {
            inputStream = assetManager.open("channel.txt");
            byte[] data = new byte[32];
            // Reads in 32-byte chunks until read reports no more bytes. The text is decoded with
            // the platform default charset and kept as is, including any trailing line break. An
            // empty file yields an empty string and a missing file yields null.
            int bytesRead = inputStream.read(data);
            baos = new ByteArrayOutputStream(32);
            while(bytesRead > 0) {
                baos.write(data, 0, bytesRead);
                bytesRead = inputStream.read(data);
            }
            channelId = baos.toString();

        } catch (IOException e) {
            channelId = null;
        }
        finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
            if (baos != null) try {
                baos.close();
            } catch (IOException e) {
            }
        }

        return channelId;
    }

    public void writePreference(String channelIdentifier) {

        if (channelIdentifier != null && channelIdentifier.length() > 0) {
            SharedPreferences sp = mContext.getSharedPreferences("channel_pref", Context.MODE_PRIVATE);
            // Only the first non-empty id is stored: once the key exists, later values are
            // ignored. commit writes synchronously.
            boolean cached = sp.contains("channel_id");
            if (!cached) {

                SharedPreferences.Editor editor = sp.edit();
                editor.putString("channel_id", channelIdentifier);
                editor.commit();
            }
        }
    }
}
