/*
 * Static helpers for activity and emptiness checks, a progress dialog, MD5 and hex encoding, and
 * AES-CBC string encryption keyed by a passphrase. Others cover chunked logging, parsing
 * comma-separated quote and depth strings into entities, and tick rounding driven by
 * Constant.priceUnits. The only instance state is buffer, which appendAndHash and append grow
 * across calls on one object.
 */
package com.talrevex.capitalorder.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.Base64;
import android.util.Log;
import android.util.SparseArray;
import android.widget.EditText;

import com.talrevex.capitalorder.R;
import com.talrevex.chipquarterback.domain.ItemPriceContent;
import com.talrevex.chipquarterback.domain.ItemPriceDepth;
import com.talrevex.capitalorder.object.progress.ProgressView;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AppUtil {

    /**
     * Null counts as finished; any other context must be an Activity, since a non-null
     * non-Activity passes isEmpty and reaches the cast.
     */
    public static Boolean isActivityFinished(Context mContext) {
        if (AppUtil.isEmpty(mContext) || ((Activity)mContext).isFinishing()){
            return true;
        } else {
            return false;
        }
    }

    public static Dialog createProgressDialog(Context context) {
        Dialog progessDialog = new Dialog(context, R.style.dialogBgStyle);
        progessDialog.setCancelable(false);
        progessDialog.setCanceledOnTouchOutside(false);
        progessDialog.setContentView(new ProgressView(context));

        return progessDialog;
    }

    /**
     * Hashes the default-charset bytes into 32 lowercase hex characters; returns null only if MD5
     * is unavailable.
     */
    public static synchronized String md5(String str) {
        MessageDigest md5 = null;
        try {
            md5 = MessageDigest.getInstance("MD5");
            md5.update(str.getBytes());
            byte[] digest = md5.digest();
            return encodeHex(digest, 0, digest.length);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static boolean isInteger(String str){
        try {
            int a = Integer.valueOf(str).intValue();
            return true;
        } catch(Exception e) {
            return false;
        }
    }

    public static boolean isDouble(String str){
        try {
            double a = Double.valueOf(str).doubleValue();
            return true;
        } catch(Exception e) {
            return false;
        }
    }

    public static boolean isFloat(String str){
        try {
            float a = Float.valueOf(str).floatValue();
            return true;
        } catch(Exception e) {
            return false;
        }
    }


    private static String deriveKeyHex(String key) throws Exception {
        byte[] input = key.getBytes("UTF-8");
        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        byte[] r = sha256.digest(input);
        String result = bytesToHex(r).substring(0, 32);
        return result;
    }

    /**
     * The IV is the last 16 characters of the 64-character SHA-256 hex string, used as ASCII bytes
     * to give the 16 bytes AES-CBC needs.
     */
    private static AlgorithmParameterSpec deriveIv(String key) throws Exception {
        byte[] input = key.getBytes("UTF-8");
        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        sha256.digest(input);
        String temp = bytesToHex(sha256.digest(input));
        String headPart16 = temp.substring(temp.length() - 16,temp.length());
        IvParameterSpec ivspec = new IvParameterSpec(headPart16.getBytes());
        return ivspec;
    }

    /**
     * The key is the first 16 hex characters of that same string as ASCII bytes, giving a 128-bit
     * AES key, while deriveKeyHex takes the first 32.
     */
    private static SecretKeySpec deriveAesKey(String key) throws Exception {
        byte[] input = key.getBytes("UTF-8");

        // Step 1. Apply SHA-256 on the input string
        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        byte[] r = sha256.digest(input);

        // Step 2. Convert byte array into hex representation
        String temp = bytesToHex(r);
        String shaKey = temp.substring(0, 16);
        SecretKeySpec skeySpec = new SecretKeySpec(shaKey.getBytes(), "AES");
        return skeySpec;
    }

    /**
     * 檢查字串是否為null、空字串
     */
    public static Boolean isEmpty(Object input) {
        // True for null, blank strings, an empty ArrayList or CopyOnWriteArrayList, a blank
        // EditText and a finishing Activity; any other non-null object counts as non-empty, so an
        // empty LinkedList gives false. A NullPointerException inside a check yields true.
        try {
            if (input instanceof String) {
                if (((String) input).trim().length() > 0)
                    return false;
            } else if (input instanceof ArrayList) {
                if (((ArrayList) input).size() > 0)
                    return false;
            } else if (input instanceof CopyOnWriteArrayList) {
                if (((CopyOnWriteArrayList) input).size() > 0)
                    return false;
            } else if (input instanceof EditText) {
                if (((EditText) input).getText().toString().trim().length() > 0)
                    return false;
            } else if (input instanceof Activity) {
                if (!((Activity) input).isFinishing())
                    return false;
            } else if (input != null) {
                return false;
            }
        } catch (NullPointerException e) {

        }
        return true;
    }

    private String buffer = "";

    /**
     * Appends the 32-character hash prefix of rawData to buffer and returns the MD5 of the whole
     * buffer, so each result depends on every earlier append; on failure, such as null rawData,
     * buffer is unchanged and "" is returned.
     */
    public synchronized String appendAndHash(String rawData){
        try {
            return md5(buffer += deriveKeyHex(rawData));
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Adds rawData unhashed, which changes later appendAndHash results; null is ignored.
     */
    public String append(String rawData){
        if (rawData == null)
            return "";
        buffer += rawData;
        return rawData;
    }

    /**
     * Logs 2000-character pieces with the piece number in the tag and the final piece under the
     * bare title; 4500 characters give [0,2000) as [ 0 ], [2000,4000) as [ 1 ], then the rest. At
     * most 100 pieces are written.
     */
    public static void logLong(String title, String bigMsg){
        int index = 0;
        int next = 2000;
        int max = bigMsg.length();
        for(int i =0;i<100;i++){
            if(max > next){
                Log.d(title + " [ " + i + " ]" , "\n" + bigMsg.substring(index,next));
                index += 2000;
                next += 2000;
            }else{
                Log.d(title, "\n" + bigMsg.substring(index,max));
                break;
            }
        }
    }

    /**
     * Key and IV both derive from key alone, so the same passphrase and text always give the same
     * ciphertext; the output is Base64 without line breaks.
     */
    public static synchronized String encryptAes(String decrypted, String key){
        byte[] bytes = null;
        try{
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            SecretKeySpec skeySpec = deriveAesKey(key);
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec, deriveIv(key));
            bytes = cipher.doFinal(decrypted.getBytes());
        }catch (Exception e){
            e.printStackTrace();
        }
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

    /**
     * Unlike encryptAes, failures propagate to the caller. The plaintext is trimmed, so any
     * leading or trailing whitespace is lost in the round trip.
     */
    public static synchronized String decryptAes(String encrypted, String key) throws Exception {
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        SecretKeySpec skeySpec = deriveAesKey(key);
        cipher.init(Cipher.DECRYPT_MODE, skeySpec, deriveIv(key));
        byte[] original = cipher.doFinal(Base64.decode(encrypted, Base64.DEFAULT));
        String originalString = (original == null ? "" : new String(original).trim());
        return originalString;
    }

    /**
     * Writes two lowercase hex digits per byte, high nibble first; the 0xF mask strips sign
     * extension, so byte -1 gives (-1 >> 4) & 0xF = 15, written as 'f', and encodes as "ff".
     */
    static String encodeHex(byte[] data, int dataIndex, int elements) {
        StringBuilder buffer = new StringBuilder();
        int len = elements;
        for (int i = dataIndex; len-- > 0; i++) {
            int d = data[i];

            int c = ((d >> 4) & 0xF);
            if (c >= 10) {
                c = c + ('a' - 10);
            } else {
                c = c + '0';
            }
            buffer.append((char) c);

            c = (d & 0xF);
            if (c >= 10) {
                c = c + ('a' - 10);
            } else {
                c = c + '0';
            }
            buffer.append((char) c);
        }
        return buffer.toString();
    }

    public static String bytesToHex(byte[] data){
        String str = "";
        for(int i=0;i< data.length;i++){
            int d = data[i] & 0xff;
            String ss = Integer.toHexString(d);
            if(ss.length() == 1) {
                str +="0";
            }
            str += ss;
        }
        return str;
    }

    /**
     * 解析單次回傳字串
     */
    public static Boolean parsePriceContent(ItemPriceContent entity) {
        // Returns false on any parse or index error and leaves the fields set so far in place;
        // applyPattern gives every formatted value two decimals, so 7.5 becomes "7.50".
        try {
            String[] arr = entity.match.split(",");
            DecimalFormat df = new DecimalFormat("#.##");
            df.applyPattern("0.00");

            // Four fields are price, volume, total and time; any other count is read as price,
            // volume, total, opening, time, best buy and best sell, and needs at least seven.
            if (arr.length == 4) {
                entity.price = df.format(Float.valueOf(arr[0]));
                entity.singleVolume = arr[1];
                entity.totalAmount = arr[2];
                entity.openingPrice = "";
                entity.updateTime = arr[3];
            } else {
                entity.price = df.format(Float.valueOf(arr[0]));
                entity.singleVolume = arr[1];
                entity.totalAmount = arr[2];
                entity.openingPrice = df.format(Float.valueOf(arr[3]));
                entity.updateTime = arr[4];
                entity.bestBuy = arr[5];
                entity.bestSell = arr[6];
            }

            // Index 0 feeds bullBearSell, index 1 feeds bullBearBuy and index 2 holds the
            // reference price.
            String[] arr2 = entity.bullBearRefPx.split(",");
            entity.reference = df.format(Float.valueOf(arr2[2]));
            // 當前價格為0時 顯示為前一日價格
            if (Float.valueOf(entity.price) == 0) {
                entity.price = entity.reference;
            }
            // Price 105 against reference 100 gives spread "5.00" and rate "5.00"; a zero
            // reference does not throw, as float division yields infinity or NaN.
            float spread = Float.valueOf(entity.price) - Float.valueOf(entity.reference);
            entity.spread = df.format(spread);
            float rate = spread / Float.valueOf(entity.reference) * 100;
            entity.rate = df.format(rate);

            String[] arr3 = entity.dayHighLow.split(",");
            entity.maxPrice = arr3[0];
            entity.minPrice = arr3[1];

            entity.bullBearBuy = Float.valueOf(arr2[1]);
            entity.bullBearSell = Float.valueOf(arr2[0]);

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * The lists are recreated first, so old levels vanish even if parsing fails. Each side
     * alternates price and amount: "10.5,3,10.4,7" gives prices "10.50","10.40" and amounts
     * "3","7". Errors are swallowed, which can leave lists partly filled.
     */
    public static void parseDepth(ItemPriceDepth entity) {
        try {
            entity.pricesBuy = new ArrayList<>();
            entity.pricesSell = new ArrayList<>();
            entity.amountsBuy = new ArrayList<>();
            entity.amountsSell = new ArrayList<>();

            String[] arr;
            String[] arr2;
            DecimalFormat df = new DecimalFormat("#.##");
            df.applyPattern("0.00");

            if (entity.depthBuy != null && !"".equals(entity.depthBuy)) {
                arr = entity.depthBuy.split(",");
                for (int i = 0; i < arr.length; i++) {
                    if (i % 2 == 0) {
                        entity.pricesBuy.add(df.format(Float.valueOf(arr[i])));
                    }
                    if (i % 2 == 1) {
                        entity.amountsBuy.add(arr[i]);
                    }
                }
            }
            if (entity.depthSell != null && !"".equals(entity.depthSell)) {
                arr2 = entity.depthSell.split(",");
                for (int i = 0; i < arr2.length; i++) {
                    if (i % 2 == 0) {
                        entity.pricesSell.add(df.format(Float.valueOf(arr2[i])));
                    }
                    if (i % 2 == 1) {
                        entity.amountsSell.add(arr2[i]);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    public static int getTickSize(double price) {
        // Cloned because a temporary key is inserted below; the shared table keeps only the band
        // bounds, in hundredths.
        SparseArray<Integer> priceUnits = Constant.priceUnits.clone();

        int intPrice = (int) Math.round(Double.valueOf(price) * 100);
        // exact price match
        int indexExactPrice = priceUnits.indexOfKey(intPrice);
        if (indexExactPrice >= 0) {
            return priceUnits.valueAt(indexExactPrice);
        }

        // key must be added and as such calculate most appropriate price
        // unit
        priceUnits.put(intPrice, 0);
        // The entry just before the inserted price is the largest bound below it; 23.45 becomes
        // 2345, which sits between 1000 and 5000, so the unit of 1000, which is 5, is returned.
        int indexPrice = priceUnits.indexOfKey(intPrice) - 1;

        if (indexPrice >= 0) {
            return priceUnits.valueAt(indexPrice);
        }

        // fall back to the first unit
        return priceUnits.valueAt(0);
    }

    /**
     * Floors the price in hundredths to its tick, then moves num ticks; 23.47 with num 1 gives
     * 2347 / 5 = 469, plus 1, times 5 = 2350, returned as 23.5. The tick comes from the starting
     * price even if the result crosses a band bound.
     */
    public static float roundToTick(float price, int num) {
        int intPrice = Math.round(price * 100);
        int unit = getTickSize(price);

        float tmpPrice = unit * ((intPrice / unit) + num);
        logLong("KF",Float.valueOf(tmpPrice) + " , " + (float) Float.valueOf(tmpPrice) / 100);
        return (float) Float.valueOf(tmpPrice) / 100;
    }

}
