package com.talrevex.chipquarterback.domain;

public class ItemStockChip {
	public String industryId;
	public String industryStr;
	public String stockNo; //證券代號 轉成編號
	public String name;    //證券名稱
	public String number;  //排名
	public String foreign_investor; //外資(張)
	public String investment_trust; //投信(張)
	public String major;			//主力(張)
}
