package com.talrevex.chipquarterback.domain;

import java.io.Serializable;

public class ItemStockData implements Serializable {
    public String id;
    public String secondId;
    public String name;     //股票名稱
    public String number;   //股票代號
    public String secondTitle;
    public String type;
    public String price;    //股票價格
    public String fraction; //股票分數 (with H / M / L)
    public String spreads;  //股票五日差額

    //pxSpread: R-Finder "上午" >> FR-Result "即時" & "下午" price - ref price
    //pxSpread: 自訂 & PoolWithStock "即時" >> price - ref price
    public String pxSpread;
    public String pxSpreadRate;

    //未與股票聯兩端資料(-1)
    public String stockNo;
    public String stockName;
    public String stock_name;
    public String stock_no;
    public String marketType;  //市場別: P-上市/O-上櫃/E-興櫃/S-搜尋結果

    //investment_trust(投信) foreign_investor(外資) major(主力)
    //為手機端只取投信與外資
    public String investment_trust;
    public String foreign_investor;
    public String major;
}
