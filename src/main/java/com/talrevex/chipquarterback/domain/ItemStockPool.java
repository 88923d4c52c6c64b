package com.talrevex.chipquarterback.domain;

//股票池資料
public class ItemStockPool {
    public String stockNo;  //股票編號
    public String stockName;//股票名稱
    public String spreadType; //R:紅色(如果為九月推薦為一點); B:藍色(推薦外的商品) ; W:白色(異常資料)'
    public int tag;          //(暫存位置, 直接存到class中的記憶體位置,
    //for reBar two way : 0:新增股票/其他不動作  ; 1:刪除股票)
    public String price;      //收盤價
    public String pxSpread;   //四大分類:紅色(漲)/綠色(跌)/藍色(零)/白色([- , * , /]) > 用字串表達,
    //有區別為八/下午的資
    public String pxSpreadRate; //漲跌幅
    public String time;      //加入股池時間 yyyymmdd
    public String battery;   //動向
    public String fraction;  //技術面分數
}
