package com.talrevex.chipquarterback.domain;

public class ItemIndustry {
    public String title; //類股名稱
    public String second_id; //類股編號	 分類用後面數字
    public String first_id; //總類股編號 11=鋼鐵運輸 12=產業 13=營建工程 14=百貨零售 15=電子產業 16=生技產業
    public float diff; //即時漲跌
    public float rate; //即時漲跌幅
    public String real_time; //是否為即時 Y=是 N=否
    public String history; //是否為歷史 Y=是 N=否
}
