package com.talrevex.chipquarterback.domain;

public class ItemPush {
	public String id; //通知編號
	public String name; //文章標題  類型為2 的時候, 帶入客戶進場股票
	public String type; //1= 文章 2=系統通知
	public String point; //頂:0 ;  踩:1 （呈現文章用）
	public String images1; //商品1
	public String images2; //商品2
	public String images3; //商品3
	public String images4; //商品4
	public String images5; //商品5
	public String images6; //商品6
	public String images7; //商品7
	public String images8; //商品8
	public String images9; //商品9
	public String content; //文章內容 type為1 frame 為0
    public String rebot_type;   //1 = 達顯出千[股池分類1:達顯] 2 = 達升[股池分類2:達升] 3 = 穩升[股池分類3:穩升]
	public String youtube; // "s=秒數&videoId=VIDEO_ID"
	public String images;
	public String releaseTime; //發表時間
	public String isBuy; //進場1, 出場2
}
