package com.talrevex.chipquarterback.domain;

public class ItemBot {
	public String stockNo;     //證券代號
	public String stockName;   //證券名稱
	public String realtimeType; //證券狀態 -1 / 0=真實交易中 / 1=紙上交易中
	public int status;       //狀態 0:點我 ,1:執行 ,2:異常 -1:無狀態(手機端自訂)
	public String images;      //下緣標籤-手機
	public String lineImages;  //線圖
	public int rebotType;  	//股池分類
    public String content;	//標語

	//----------------  程式內變數 -----------------//
	public String startTime; //進場時間
	public String startPrice; //進場成交
	public String endPrice;   //最後成交價
	public String imagesType;	//手機端判斷為 進場(buy) / 出場(sell) 用來改標籤;
	public String lineType;		//手機端判斷為 進場(buy) / 出場(sell) 用來改線圖標籤;
	public String count;    //股數
}
