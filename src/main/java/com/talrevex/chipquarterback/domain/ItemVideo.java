package com.talrevex.chipquarterback.domain;

public class ItemVideo {
	public String id;
	public String title;
	public String mediaLink; //影片連結   youtube 	"s=秒數&videoId=VIDEO_ID"
	public String originalLink; //原連結(youtube) 沒有秒數
	public String point; // 點讚數
	public String releaseTime; //發表時間
	public String isBuy; //進場1, 出場2
}
