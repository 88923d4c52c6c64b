/*
 * Holds two shared lookup tables: the price tick units used by getTickSize, and display texts
 * keyed by HTTP error status code.
 */
package com.talrevex.capitalorder.utils;

import android.util.SparseArray;

public class Constant {
	public static SparseArray<Integer> priceUnits = new SparseArray();
	public static SparseArray<String> httpErrorMessages;

	static {
		// Keys are band lower bounds and values are tick sizes, both in hundredths, so from 10.00
		// to below 50.00 the tick is 0.05.
		priceUnits.put(0, 1);
		priceUnits.put(1000, 5);
		priceUnits.put(5000, 10);
		priceUnits.put(10000, 50);
		priceUnits.put(50000, 100);
		priceUnits.put(100000, 500);
		/* http errors */
		httpErrorMessages = new SparseArray();
		httpErrorMessages.put(400,"HTTP 400\n請求的網址參數不合法，請確認請求資料的正確性。");
		httpErrorMessages.put(401,"HTTP 401\n尚未認證或驗證碼已過期不合法，請重新認證。");
		httpErrorMessages.put(403,"HTTP 403\n無權存取指定請求，請確認有相關使用權限。");
		httpErrorMessages.put(404,"HTTP 404\n指定的請求不存在，請確認請求網址的正確性。");
		httpErrorMessages.put(500,"HTTP 500\n內部系統錯誤，請稍候再試。");
		httpErrorMessages.put(503,"HTTP 503\n伺服器維護中，請稍後再試。");
	}
}
