/*
 * Serializable event notice with result code, message, second id and a stock list that starts
 * empty rather than null.
 */
package com.talrevex.chipquarterback.domain;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class ItemChips implements Serializable {
	public String result; //事件通知 100:移入股池,103:事件編輯,104:事件刪除,105:移除股池
	public String message;//訊息內容
	public String secondId;
	public List<ItemStockData> stocks = new ArrayList<>();
}
