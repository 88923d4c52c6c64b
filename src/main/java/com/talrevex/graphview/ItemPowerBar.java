/*
 * Pairs two bitmap-and-position holders, both built in the constructor so neither field starts
 * null.
 */
package com.talrevex.graphview;

import android.graphics.Bitmap;

/**
	 * 即時電池資料
	 */
	public class ItemPowerBar {
		public ItemData battery;
		public ItemData pointer;

		public ItemPowerBar() {
			battery = new ItemData();
			pointer = new ItemData();
		}

		public class ItemData{
			public Bitmap bitmap;
			public float x,y;

		}
	}
