package com.talrevex.chipquarterback.domain;

public class ItemGoldInfo {
	public String title; //標題
	public String createTime; //發表時間
	public String point; // 頂數
}
