package com.talrevex.chipquarterback.domain;

import java.util.List;

public class ItemLargeLoose {

    public List<ItemData> dataList; //資料

    public class ItemBuySell{
        public int major; //主力
        public int foreignBuy; //外資買
        public int foreignSell; //外資賣
        public int trustBuy; //投信買
        public int trustSell; //投信賣
    }

    public class ItemData{
        public int major; //主力
        public int retail; //散戶
        public String time; //時間 (時：分)
    }
}
