package com.talrevex.chipquarterback.domain;

public class ItemExchange {
    public String num; //股票代碼
    public String date; //日期
    public String open; //開
    public String high; //高
    public String low; //低
    public String sum;  //量(千)
    public String priceSum; //總值(萬)
    public String diffPrice; //漲跌
    public String diffPrice100; //漲跌
    public String count; //交易筆數
    public String previousPrice = "";
    public String previousClose;

}
