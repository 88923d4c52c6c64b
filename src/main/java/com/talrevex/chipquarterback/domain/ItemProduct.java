package com.talrevex.chipquarterback.domain;

public class ItemProduct {
	public String title;
	public String price; //NT$ for Android, US$ for iOS
	public String tag; //PRODUCT TAG TEXT
	public String android_product_id;
	public String ios_product_id;
}
