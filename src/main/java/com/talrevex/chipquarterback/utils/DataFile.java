/*
 * Overwrites a private app file with a string, because MODE_PRIVATE replaces any existing
 * contents. When a preference key is given, it also stores the next midnight under that key. The
 * timestamp is only updated after a successful write, because an IOException skips it and is only
 * logged.
 */
package com.talrevex.chipquarterback.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.talrevex.chipquarterback.utils.kf.AppUtil;
import com.project.util.resolution.SetResolution;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Calendar;

public class DataFile {

    public void writeFile(Context context, String fileName, String content, String key) {
        try {
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE));
            try {
                outputStreamWriter.write(content);
            } finally {
                outputStreamWriter.close();
            }
            if (!AppUtil.isEmpty(key))
                updateNextDayTimestamp(context, key);
        }
        catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }


    private void updateNextDayTimestamp(Context context, String key) {
        SharedPreferences preferences = context.getSharedPreferences(
                SetResolution.PREF_NAME, Context.MODE_PRIVATE);
        Calendar today = Calendar.getInstance();
        long todayTime = today.getTimeInMillis();
        // A missing key reads as 0. The stored value moves forward only once now has reached it,
        // so for example a write at 15:00 stores the next day at 00:00:00, a second write at 20:00
        // leaves it unchanged, and a write at 09:00 the next day stores the following midnight.
        // Milliseconds keep their current value.
        long lastUpdate = preferences.getLong(key, 0);
        if (lastUpdate == 0L || todayTime - lastUpdate >= 0L) {
            Calendar nextUpdate = Calendar.getInstance();
            nextUpdate.add(Calendar.DAY_OF_MONTH, 1);
            nextUpdate.set(Calendar.HOUR_OF_DAY, 0);
            nextUpdate.set(Calendar.MINUTE, 0);
            nextUpdate.set(Calendar.SECOND, 0);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putLong(key, nextUpdate.getTimeInMillis());
            editor.apply();
        }
    }

}
