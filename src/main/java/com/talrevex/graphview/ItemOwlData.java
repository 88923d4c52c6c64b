/*
 * Keeps a table of string rows (Data) whose columns are named by a header list (Title), and reads
 * typed values from it by header text. getIndex finds a column's position by scanning Title and
 * caches each hit in index, so Title must be set before any getter can work. Getters catch every
 * parse or lookup error and return a default such as "", "0" or 0 instead of throwing. addItem
 * inserts or replaces a row by its 日期 value. The mergeLiveKbar methods fold a live row into the
 * last stored row and use preAmount/preAmounts as the previous cumulative volume.
 */
package com.talrevex.graphview;

import android.util.SparseArray;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ItemOwlData {
	
	/**
	 * Cache of header text to column position; only found columns are stored, so a missing column
	 * is rescanned on every call. It is never cleared, so positions stay as first found even after
	 * setTitle replaces the headers.
	 */
	private Map<String, Integer> index = new HashMap<>();
	
	public ArrayList<ArrayList<String>> Data;
	
	private ArrayList<String> Title;
	
	private SparseArray<ArrayList<String>> listData;
	
	/**
	 * Last cumulative 成交量 seen, used by mergeLiveKbar to add only the growth since the previous
	 * call.
	 */
	private long preAmount = 0;
	private float preAmounts = 0;
	
	public void addItem(ArrayList<String> itemData) {
		if(Data == null) Data = new ArrayList<>();
		
		// Upsert by date: a row whose date matches an existing row replaces it in place, otherwise
		// it is appended. Rows whose date cannot be read both give "", so they match each other.
		int pos = getPositionByDate(getDate(itemData));
		if (pos == -1) {
			Data.add(itemData);
		} else {
			updateItem(pos, itemData);
		}
		// Resets the volume baselines to this row's 成交量; if the Long parse fails (for example on a
		// decimal value), preAmounts is not updated either.
		try {
			preAmount= Long.valueOf(itemData.get(getIndex("成交量")));
			// Same baseline for mergeLiveKbarIndex, in millions.
			preAmounts = Float.valueOf(itemData.get(getIndex("成交量"))) / 1000000;
		} catch (Exception e) {
			e.printStackTrace();
		}
			
	}
	
	public void addTitle(String title) {
		if(Title == null) Title = new ArrayList<>();
		Title.add(title);
	}
	
	/**
	 * Parses as Integer, so a decimal value or one beyond int range yields 0; getTotalAmount
	 * parses the same column as float.
	 */
	public int getAmount(int pos) {
		try {
			return Integer.valueOf(Data.get(pos).get(getIndex("成交量")));
		} catch (Exception e) {
		}
		return 0;		
	}
	
	public Float getBOLL_DOWN(int pos) {
		
		try {
			return Float.valueOf(Data.get(pos).get(getIndex("保力加通道–底部(20)")));
		} catch (Exception e) {
		}
		return 0f;		
	}
	
	public Float getBOLL_UP(int pos) {
		try {
			return Float.valueOf(Data.get(pos).get(getIndex("保力加通道–頂部(20)")));
		} catch (Exception e) {
		}
		return 0f;
	}
	
	public float getClose(int pos) {
		try {
			return Float.valueOf(Data.get(pos).get(getIndex("收盤價")));
		} catch (Exception e) {

		}
		return 0f;		
	}
	
	public int getCount() {
		if(Data ==null)return 0;
		else return Data.size();
	}
	
	public Float getD9(int pos) {
		try {
			return Float.valueOf(Data.get(pos).get(getIndex("D(9)")));
		} catch (Exception e) {
		}
		return 0f;		
	}

	/**
	 * Picks the first header variant present, in the order monthly, weekly, then plain: with both
	 * 月DIF and DIF in Title, 月DIF is returned.
	 */
	public String getDIF(int pos) {
		try {
			if(Title.contains("月DIF")){
				return Data.get(pos).get(getIndex("月DIF"));
			} else if(Title.contains("週DIF")){
				return Data.get(pos).get(getIndex("週DIF"));
			}
			return Data.get(pos).get(getIndex("DIF"));
		} catch (Exception e) {
		}
		return "";		
	}
	
	public String getDIFMACD(int pos) {
		try {
			if(Title.contains("月DIF-月MACD")){
				return Data.get(pos).get(getIndex("月DIF-月MACD"));
			} else if(Title.contains("週DIF-週MACD")){
				return Data.get(pos).get(getIndex("週DIF-週MACD"));
			}
			return Data.get(pos).get(getIndex("DIF-MACD"));
		} catch (Exception e) {
		}
		return "";
		
	}
	
	/**
	 * Falls back to "0" rather than "", unlike the other String getters.
	 */
	public String getDataValue(int pos,String column) {
		try {
			return Data.get(pos).get(getIndex(column));
		} catch (Exception e) {
		}
		return "0";		
	}
	
	public String getDate(int pos) {
		try {
			return Data.get(pos).get(getIndex("日期"));
		} catch (Exception e) {
		}
		return "";
	}
	
	/**
	 * The column holds millions, so it is scaled back to units: 12.5 becomes 12500000.
	 */
	public  float getDealAmount(int pos)
	{
		float dealAmount;
		try {
			dealAmount=Float.valueOf(Data.get(pos).get(getIndex("成交金額(百萬)")));
		} catch (Exception e) {
			return 0f;
		}
		return dealAmount * 1000000;
	}
	
	public float getHeight(int pos) {
		try {
			return Float.valueOf(Data.get(pos).get(getIndex("最高價")));
		} catch (Exception e) {
		}
		return 0f;			
	}
	
	/**
	 * Returns -1 for a header not in Title; callers then call get(-1), which throws and sends them
	 * to their default value. Throws only when Title is null and the column is not already cached.
	 */
	public int getIndex(@Nullable String column) throws Exception {
		
		if(this.index.containsKey(column)) {
			return index.get(column);
		}
		
		if(Title == null) throw new Exception("Title Null Error");
		for (int i = 0; i < Title.size(); i++) {
			if (column.equals(Title.get(i))) {
				this.index.put(column, i);
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Returns the cell of the first column, in Title order, whose header is any of the three K(9)
	 * variants.
	 */
	public Float getK9(int pos) {
		try {
			for(int i = 0; i < Title.size(); i++){
				String msg=Title.get(i);
				switch (msg){
					case "週K(9)":
					case "月K(9)":
					case "K(9)":
						return Float.valueOf(Data.get(pos).get(i));
				}
			}
			return 0f;
		} catch (Exception e) {
		}
		return 0f;			
	}
	
	public float getLow(int pos) {
		try {
			return Float.valueOf(Data.get(pos).get(getIndex("最低價")));
		} catch (Exception e) {
		}
		return 0f;				
	}
	
	public String getMACD(int pos) {
		try {
			if(Title.contains("月MACD")){
				return Data.get(pos).get(getIndex("月MACD"));
			} else if(Title.contains("週MACD")){
				return Data.get(pos).get(getIndex("週MACD"));
			}
			return Data.get(pos).get(getIndex("MACD"));
		} catch (Exception e) {
		}
		return "";
		
	}
	
	/**
	 * pos is parsed as a SparseArray key; a missing key gives a null row, whose
	 * NullPointerException is caught, so the result is "0".
	 */
	public String getMapValue(String pos,String column) {
		
		try {
			return listData.get(Integer.valueOf(pos)).get(getIndex(column));
		} catch (Exception e) {
		}
		
		return "0";
	}

	public String getName(int pos) {
		try {
			return Data.get(pos).get(getIndex("股票名稱"));
		} catch (Exception e) {
		}
		return "";			
	}
	
	public float getOpen(int pos) {
		try {
			return Float.valueOf(Data.get(pos).get(getIndex("開盤價")));
		} catch (Exception e) {
		}
		return 0f;				
	}

	/**
	 * Guards only the upper bound; a negative pos reaches Data.get and throws.
	 */
	public ArrayList<String> getPosition(int pos){
		if (pos>=getCount()) return null;
		return Data.get(pos);
		
	}

	/**
	 * Linear scan comparing each row's 日期 with equals, so a null date never matches and the result
	 * is -1.
	 */
	public int getPositionByDate(String date) {
		for (int i = 0; i < getCount(); i++) {
			if (getDate(i).equals(date))
				return i;
		}
		return -1;
	}

	public float getRate(int pos) {
		try {
			return Float.valueOf(Data.get(pos).get(getIndex("漲幅")));
		} catch (Exception e) {
		}
		return 0f;
		
	}
	
	public String getSymbol(int pos) {
		try {
			return Data.get(pos).get(getIndex("股票代號"));
		} catch (Exception e) {
		}
		return "";		
	}
	
	public ArrayList<String> getTitle() {
		return Title;
	}
	
	//總成交量
	public float getTotalAmount(int pos) {
		try {
			return Float.valueOf(Data.get(pos).get(getIndex("成交量")));
		} catch (Exception e) {
		}
		return 0f;
	}

	//漲跌
	public String getUpDown(int pos){
		try {
			return Data.get(pos).get(getIndex("漲跌"));
		} catch (Exception e) {

		}
		return "";
	}

	public String getYear(int pos) {
		try {
			return Data.get(pos).get(getIndex("年月"));
		} catch (Exception e) {
		}
		return "";			
	}
	
	
	
	
	/**
	 * These multi-header getters return the first matching column in Title order and "" when none
	 * of the headers exist.
	 */
	public String get主力(int pos) {
		try {
			for (int i = 0; i < Title.size(); i++) {
				String title = Title.get(i);
				switch (title) {
				case "主力買賣超":
				case "近5日主力買賣超":
				case "近20日主力買賣超":
					return Data.get(pos).get(i);
				}
			}
			return "";
		} catch (Exception e) {}
		return "";
	}
	
	public String get主力成本線(int pos) {
		try {
			for (int i = 0; i < Title.size(); i++) {
				String title = Title.get(i);
				switch (title) {
				case "主力成本線":
				case "近5日平均主力成本線":
					return Data.get(pos).get(i);
				}
			}
			return "";
		} catch (Exception e) {}
		return "";
		
	}
	
	public String get外資(int pos) {
		try {
			for (int i = 0; i < Title.size(); i++) {
				String title = Title.get(i);
				switch (title) {
				case "外資買賣超":
				case "外資近5日買賣超":
				case "外資近20日買賣超":
					return Data.get(pos).get(i);
				}
			}
			return "";
		} catch (Exception e) {}
		return "";
	}
	
	public String get外資持股成本(int pos) {
		try {
			for (int i = 0; i < Title.size(); i++) {
				String title = Title.get(i);
				switch (title) {
				case "外資持股成本":
				case "近5日平均外資持股成本":
					return Data.get(pos).get(i);
				}
			}
			return "";
		} catch (Exception e) {}
		return "";
		
	}
	
	/**
	 * Converts thousands to units by appending "000" to the text rather than multiplying: "125"
	 * becomes "125000".
	 */
	public String get外資買賣超金額(int pos) {
		try {
			for (int i = 0; i < Title.size(); i++) {
				String title = Title.get(i);
				switch (title) {
				case "外資買賣超金額(千)":
				case "外資近5日買賣超金額(千)":
				case "外資近20日買賣超金額(千)":
					return String.format("%s000", Data.get(pos).get(i));
				}
			}
			return "";
		} catch (Exception e) {}
		return "";
	}
	
	public String get投信(int pos) {
		try {
			for (int i = 0; i < Title.size(); i++) {
				String title = Title.get(i);
				switch (title) {
				case "投信買賣超":
				case "投信近5日買賣超":
				case "投信近20日買賣超":
					return Data.get(pos).get(i);
				}
			}
			return "";
		} catch (Exception e) {}
		return "";
	}
	
	public String get投信持股成本(int pos) {
		try {
			for (int i = 0; i < Title.size(); i++) {
				String title = Title.get(i);
				switch (title) {
				case "投信持股成本":
				case "近5日平均投信持股成本":
					return Data.get(pos).get(i);
				}
			}
			return "";
		} catch (Exception e) {}
		return "";
		
	}
	
	public String get投信買賣超金額(int pos) {
		try {
			for (int i = 0; i < Title.size(); i++) {
				String title = Title.get(i);
				switch (title) {
				case "投信買賣超金額(千)":
				case "投信近5日買賣超金額(千)":
				case "投信近20日買賣超金額(千)":
					return String.format("%s000", Data.get(pos).get(i));
				}
			}
			return "";
		} catch (Exception e) {}
		return "";
	}
	
	public String get自營(int pos) {
		try {
			for (int i = 0; i < Title.size(); i++) {
				String title = Title.get(i);
				switch (title) {
				case "自營商買賣超":
				case "自營商近5日買賣超":
				case "自營商近20日買賣超":
					return Data.get(pos).get(i);
				}
			}
			return "";
		} catch (Exception e) {}
		return "";
	}

	public String get自營商近5日買賣超金額(int pos) {
		try {
			for (int i = 0; i < Title.size(); i++) {
				String title = Title.get(i);
				switch (title) {
				case "自營商買賣超金額(千)":
				case "自營商近5日買賣超金額(千)":
				case "自營商近20日買賣超金額(千)":
					return String.format("%s000", Data.get(pos).get(i));
				}
			}
			return "";
		} catch (Exception e) {}
		return "";
	}
	
	public String get自營避險(int pos) {
		try {
			for (int i = 0; i < Title.size(); i++) {
				String title = Title.get(i);
				switch (title) {
				case "自營商買賣超(避險)":
				case "自營商近5日買賣超(避險)":
				case "自營商近20日買賣超(避險)":
					return Data.get(pos).get(i);
				}
			}
			return "";
		} catch (Exception e) {}
		return "";
	}
	
	public String get融資成本(int pos) {
		try {
			for (int i = 0; i < Title.size(); i++) {
				String title = Title.get(i);
				switch (title) {
				case "融資成本(推估)":
					return Data.get(pos).get(i);
				}
			}
			return "";
		} catch (Exception e) {}
		return "";
	}
	
	/**
	 * Title being null makes getIndex throw, which is caught, so that case also returns false.
	 */
	public boolean haveYear() {
		try {
			if (getIndex("年月") != -1)
				return true;
		} catch (Exception e) {
			e.printStackTrace();
		}		
		return false;
	}
	
	/**
	 * getPosition runs outside the try, so with no rows it throws to the caller. lastItem is the
	 * list stored in Data, so each set changes the table in place.
	 */
	public void mergeLiveKbar(ArrayList<String> ld){
		ArrayList<String> lastItem = getPosition(getCount()-1);
		// An exception on any later step leaves the steps already done applied, for example a new
		// high without a new close.
		try {
			if(Float.valueOf(ld.get(getIndex("最高價"))) > Float.valueOf(lastItem.get(getIndex("最高價"))))
				lastItem.set(getIndex("最高價"), ld.get(getIndex("最高價")));
			
			if(Float.valueOf(ld.get(getIndex("最低價"))) < Float.valueOf(lastItem.get(getIndex("最低價"))))
				lastItem.set(getIndex("最低價"), ld.get(getIndex("最低價")));
				
			lastItem.set(getIndex("收盤價"), ld.get(getIndex("收盤價")));
			
			int amountIndex = getIndex("成交量");
			{
				// ld's 成交量 is treated as cumulative, so only its growth is added. Example: stored
				// 1000, preAmount 300, ld 450 gives 1000 + 450 - 300 = 1150, and preAmount becomes
				// 450.
				lastItem.set(amountIndex, String.valueOf(Integer.valueOf(lastItem.get(amountIndex)) + Integer.valueOf(ld.get(amountIndex)) - preAmount));
				preAmount = Long.valueOf(ld.get(amountIndex));
			}
			
			lastItem.set(getIndex("股票名稱"), ld.get(getIndex("股票名稱")));
			lastItem.set(getIndex("日期"), ld.get(getIndex("日期")));
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * Same high/low/close folding as mergeLiveKbar, but ld's 成交量 overwrites the stored value and
	 * preAmount is neither read nor updated.
	 */
	public void mergeLiveKbar2(ArrayList<String> ld){
		ArrayList<String> lastItem = getPosition(getCount()-1);
		try {
			if(Float.valueOf(ld.get(getIndex("最高價"))) > Float.valueOf(lastItem.get(getIndex("最高價"))))
				lastItem.set(getIndex("最高價"), ld.get(getIndex("最高價")));
			
			if(Float.valueOf(ld.get(getIndex("最低價"))) < Float.valueOf(lastItem.get(getIndex("最低價"))))
				lastItem.set(getIndex("最低價"), ld.get(getIndex("最低價")));
				
			lastItem.set(getIndex("收盤價"), ld.get(getIndex("收盤價")));
			
			int amountIndex = getIndex("成交量");
			{
				lastItem.set(amountIndex, ld.get(amountIndex));
			}
			
			lastItem.set(getIndex("股票名稱"), ld.get(getIndex("股票名稱")));
			lastItem.set(getIndex("日期"), ld.get(getIndex("日期")));
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	public void mergeLiveKbarIndex(ArrayList<String> ld){
		ArrayList<String> lastItem = getPosition(getCount()-1);
		try {
			if(Float.valueOf(ld.get(getIndex("最高價"))) > Float.valueOf(lastItem.get(getIndex("最高價"))))
				lastItem.set(getIndex("最高價"), ld.get(getIndex("最高價")));
			
			if(Float.valueOf(ld.get(getIndex("最低價"))) < Float.valueOf(lastItem.get(getIndex("最低價"))))
				lastItem.set(getIndex("最低價"), ld.get(getIndex("最低價")));
				
			lastItem.set(getIndex("收盤價"), ld.get(getIndex("收盤價")));
			
			// Reads ld's 成交量 column, scales it to millions and adds only its growth to 成交金額(百萬).
			// Example: stored 1200, preAmounts 50, ld 60000000 gives 60, so 1200 + 60 - 50 = 1210.
			// preAmounts starts at 0, so the first call adds the full value, unless addItem set it
			// from the added row's 成交量.
			int amountIndex = getIndex("成交量");
			// If 成交金額(百萬) is absent, the -1 index makes the set throw, and the name and date
			// updates below are skipped.
			int amountIndexTotal = getIndex("成交金額(百萬)");
			{
				lastItem.set(amountIndexTotal, String.valueOf(
						Float.valueOf(lastItem.get(amountIndexTotal)) + Float.valueOf(ld.get(amountIndex)) / 1000000 - preAmounts));
				preAmounts = Float.valueOf(ld.get(amountIndex)) / 1000000;
			}
			
			lastItem.set(getIndex("股票名稱"), ld.get(getIndex("股票名稱")));
			lastItem.set(getIndex("日期"), ld.get(getIndex("日期")));
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * Drops rows from the front until at most 270 remain, so the last 270 rows are kept. With Data
	 * null, getCount is 0 and nothing happens.
	 */
	public ItemOwlData removeData() {
		while(getCount()>270){
			Data.remove(0);
		}
		return this;
	}
	
	public void reverse(){
		if(Data == null) return;
		Collections.reverse(Data);
	}

	/**
	 * The caller's list is stored, not copied, so later changes on either side are shared.
	 */
	public void setData(ArrayList<ArrayList<String>> data) {
		Data=data;
	}

	public void setMapData(SparseArray<ArrayList<String>> mapData) {
		listData=mapData;
	}

	/**
	 * The index cache is not reset here, so a column already looked up keeps its old position
	 * under the new headers.
	 */
	public void setTitle(ArrayList<String> title) {
		Title=title;
	}
	
	/**
	 * No date check is made; pos must be a valid row position, or Data.set throws.
	 */
	public void updateItem(int pos, ArrayList<String> itemData) {
		if(Data == null) return;
		Data.set(pos,itemData);
	}
	
	public float getAmount(ArrayList<String> sg) {
		try {
			return Float.valueOf(sg.get(getIndex("成交量")));
		} catch (Exception e) {
		}
		return 0f;		
	}


	public float getClose(ArrayList<String> sg) {
		try {
			return Float.valueOf(sg.get(getIndex("收盤價")));
		} catch (Exception e) {

		}
		return 0f;		
	}
	
	public String getDate(ArrayList<String> sg) {
		try {
			return sg.get(getIndex("日期"));
		} catch (Exception e) {
		}
		return "";
	}

	public float getHeight(ArrayList<String> sg) {
		try {
			return Float.valueOf(sg.get(getIndex("最高價")));
		} catch (Exception e) {
		}
		return 0f;			
	}

	public float getLow(ArrayList<String> sg) {
		try {
			return Float.valueOf(sg.get(getIndex("最低價")));
		} catch (Exception e) {
		}
		return 0f;				
	}
	
	/**
	 * Unlike the String overload, pos here is the position in key order within the SparseArray,
	 * not a key.
	 */
	public String getMapValue(int pos,String column) {
		
		try {
			return listData.valueAt(pos).get(getIndex(column));
		} catch (Exception e) {
		}
		
		return "0";
	}

	public float getOpen(ArrayList<String> sg) {
		try {
			return Float.valueOf(sg.get(getIndex("開盤價")));
		} catch (Exception e) {
		}
		return 0f;				
	}

	public float getRate(ArrayList<String> sg) {
		try {
			return Float.valueOf(sg.get(getIndex("漲幅")));
		} catch (Exception e) {
		}
		return 0f;
	}
	
	public String getSymbol(ArrayList<String> sg) {
		try {
			return sg.get(getIndex("股票代號"));
		} catch (Exception e) {
		}
		return "";		
	}

	//漲跌
	public float getUpDown(ArrayList<String> sg){

		try {
			return Float.valueOf(sg.get(getIndex("漲跌")));
		} catch (Exception e) {
		}
		return 0;
	}

	public String getYear(ArrayList<String> sg) {
		try {
			return sg.get(getIndex("年月"));
		} catch (Exception e) {
		}
		return "";			
	}

	/**
	 * Inserts at pos with no date matching and no change to the volume baselines, unlike
	 * addItem(itemData).
	 */
	public void addItem(int pos,ArrayList<String> itemData) {
		if (Data==null){
			Data=new ArrayList<>();
		}
		Data.add(pos,itemData);
	}
}
