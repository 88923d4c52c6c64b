/*
 * Turns Base64 text holding gzip data back into a string. decompressBase64 decodes with the
 * default Base64 flags and hands the bytes to decompress with UTF-8. decompress inflates them and
 * returns null on empty input or any read failure.
 */
package com.talrevex.chipquarterback.utils;

import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

public class GZipUtil {
    public static String decompressBase64(String base64) {
        return decompress(Base64.decode(base64, 0), "UTF-8");
    }

    public static String decompress(byte[] data, String charset) {
        if (data == null || data.length == 0) {
            return null;
        }

        String result = null;

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayInputStream in = new ByteArrayInputStream(data);
        GZIPInputStream gzip = null;
        try {
            gzip = new GZIPInputStream(in);
            byte[] buffer = new byte[256];
            int n = 0;
            // Reads up to 256 bytes at a time until read returns -1 at the end of the gzip stream.
            while ((n = gzip.read(buffer)) >= 0) {
                out.write(buffer, 0, n);
            }

            result = out.toString(charset);

        } catch (IOException e) {
            // On a corrupt stream or an unknown charset the error is logged and result stays null,
            // so callers get null rather than an exception.
            Log.e("gzip compress error.", String.valueOf(e.getMessage()));
        } finally {
            try {
                if (gzip != null) {
                    gzip.close();
                }
                in.close();
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}
