package com.talrevex.chipquarterback.domain;

import java.util.ArrayList;
import java.util.List;

public class ItemWaringStock {
    public List<String> type = new ArrayList<>();
    public List<String> content = new ArrayList<>();
    public String stockNo;   //股票代號
    public String stockName; //股票名稱
    public int levelST = 0;      //0:暫停融資 1:無此商品 2:監管股 3:注意股 4:停牌 5:終止上市 6:全額交割 7:除權息 8:變更交易 9:暫緩收券
}
