/*
 * Holds a research article with id, title, content, images, related stocks and release time.
 */
package com.talrevex.chipquarterback.domain;

import java.util.List;

public class ItemResearch {
    public String id;
    public String title;
    public String content;
    public String images; //圖片 , 分隔 (有可能為空)

    public List<ItemStockData> stock;

    public String releaseTime;
}
