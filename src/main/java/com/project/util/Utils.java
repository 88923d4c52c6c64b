/*
 * Static helpers for runtime permissions, a device identifier, dp to pixel conversion and local
 * IPv4 lookup. getDeviceUuid builds the identifier once from hardware addresses and system ids,
 * hashes it with MD5 and caches it in SharedPreferences. Later calls return the cached value.
 * dpToPx is what AlertDialog uses for sizes.
 */
package com.project.util;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.project.util.resolution.SetResolution;

import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class Utils {

	/**
	 * Content URI that getDeviceUuid queries for an android_id value.
	 */
	private static final Uri gservicesUri = Uri
			.parse("content://com.google.android.gsf.gservices");

	/**
	 * 申請權限
	 */
	@TargetApi(Build.VERSION_CODES.M)
	public static boolean checkAndRequestPermissions(Activity activity, int requestCode, String... permissions) {
		// Only permissions that are not yet granted are collected and requested.
		List<String> permissionsNeeded = new ArrayList<String>();
		for (int i = 0; i < permissions.length; i++) {
			String perm = permissions[i];
			if (ContextCompat.checkSelfPermission(activity, perm) != PackageManager.PERMISSION_GRANTED) {
				permissionsNeeded.add(perm);
			}
		}
		if (permissionsNeeded.size() == 0) {
			return true;
		} else {
			String[] permissionsArray = new String[permissionsNeeded.size()];
			permissionsNeeded.toArray(permissionsArray);

			// The outcome arrives in the Activity's onRequestPermissionsResult with this
			// requestCode. False tells the caller to wait for it, and an empty permission list
			// returns true.
			activity.requestPermissions(permissionsArray, requestCode);
			return false;
		}
	}
	/**
	 * 取得UUID
	 */
	public static String getDeviceUuid(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(SetResolution.PREFERENCE_NAME, Context.MODE_PRIVATE);
        String uuid = prefs.getString("MdbsUUID", "");
        
		// The identifier is rebuilt only when none is stored or when the stored value equals this
		// exact string.
		if("".equals(uuid) || "MDI6MDA6MDA6MDA6MDA6MDA=".equals(uuid)){
			StringBuilder deviceId = new StringBuilder();

			// Wifi MAC
			WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			String wmac = wm.getConnectionInfo().getMacAddress();
			// The Wi-Fi address is skipped when it is null or equal to this fixed value.
			if (wmac != null && !"02:00:00:00:00:00".equals(wmac)) {
				deviceId.append(wmac);
			}

			// BT MAC
			if (isAtLeastMarshmallow()) {
				// On Marshmallow and later the Bluetooth address is read from secure settings. A
				// null result is appended to the StringBuilder as the text "null".
				deviceId.append(Settings.Secure.getString(context.getContentResolver(), "bluetooth_address"));
			}
			else {
				BluetoothAdapter m = BluetoothAdapter.getDefaultAdapter();
				if (m != null)
					deviceId.append(m.getAddress());
			}

			deviceId.append(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));

			if (Build.VERSION.SDK_INT > 9) {
				deviceId.append(Build.SERIAL);
			}


			Cursor gservicesCursor = context.getContentResolver().query(
                    gservicesUri, null, null, new String[] { "android_id" },
                    null);
            if (gservicesCursor != null) {
                if (gservicesCursor.moveToFirst() && gservicesCursor.getColumnCount() >= 2) {
                    // The second column is parsed as a decimal long and appended in hex.
                    deviceId.append(Long.toHexString(Long.parseLong(gservicesCursor.getString(1))));
                }
                gservicesCursor.close();
            }

            uuid = deviceId.toString();
            // Colons are removed before hashing, so the stored value is the 32-digit MD5 hex of
            // the joined parts, or null if MD5 is unavailable.
            uuid = uuid.replace(":", "");
            uuid = md5(uuid);
            
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("MdbsUUID", uuid);
			// commit writes synchronously, so the value is stored before the method returns.
			editor.commit();
		}
		
        return uuid;
    }
	
	public static boolean isAtLeastMarshmallow() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}
    
    public static int dpToPx(float dp, Context context){
        // The result is truncated: 7dp at density 2.625 is 18.375, which gives 18px.
        return (int) (dp * getDensity(context));
    }

    public static int dp2px(float dp, Context context){
        return dpToPx(dp, context);
    }

    public static String getDeviceUid(Context context) {
        return getDeviceUuid(context);
    }

    private static float getDensity (Context context){
        return context.getResources().getDisplayMetrics().density;
    }
	
    /**
     * An instance method that returns the first non-loopback IPv4 address in interface enumeration
     * order. It returns an empty string when none is found or an exception occurs.
     */
    public String getLocalIpAddress() {
        try {
          for (Enumeration<NetworkInterface> en = NetworkInterface
           .getNetworkInterfaces(); en.hasMoreElements();) {
          NetworkInterface intf = en.nextElement();
          for (Enumeration<InetAddress> enumIpAddr = intf
              .getInetAddresses(); enumIpAddr
              .hasMoreElements();) {
           InetAddress inetAddress = enumIpAddr.nextElement();
           if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
            return inetAddress.getHostAddress().toString();
           }
          }
         }
     }     catch (Exception e) {
     }
 return "";
    }
    
	private static String md5(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(text.getBytes(), 0, text.length());
            // Signum 1 keeps the digest positive. toString(16) drops leading zeros, so a digest
            // starting with byte 0x0f yields 31 digits, and the loop adds one "0" to reach 32.
            String md5 = new BigInteger(1, digest.digest()).toString(16);
            while (md5.length() < 32) {
            	md5 = "0" + md5;
            }
            
            return md5;
        } catch (NoSuchAlgorithmException ex) {
            ex.printStackTrace();
            return null;
        }
    }
}
