/*
 * Plain holder of three strings: time, battery and codeTable.
 */
package com.talrevex.graphview;

	/**
	 * 即時電位 表格內容
	 */
	public class ItemPowerData {

		public String time;
		public String battery;
		public String codeTable;
	}
