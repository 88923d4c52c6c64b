package com.talrevex.capitalorder.object.order.tools;

import com.talrevex.capitalorder.R;
import com.talrevex.capitalorder.utils.H5;

/**
 * 訂單標籤的部分圖片 HTML 元件
 */
public interface OrderTagPlugin {

    // 買賣
    String buyTag = H5.fontColor("#FF0000", "買入");
    String sellTag = H5.fontColor("#00FF00", "賣出");

    // 已成交
    String filledTag = H5.fontColor("#3bb53c", "已成交");

    String arrowDownIcon = H5.imageTag(R.mipmap.ico_btn_arrow_down);
    String arrowUpIcon = H5.imageTag(R.mipmap.ico_btn_arrow_up);
    String editIcon = H5.imageTag(R.mipmap.btn_edit3);

    // the same tags under the names of the entrust page and the plugin
    String BUY_TAG = buyTag, SELL_TAG = sellTag, DEAL_STATUS_TAG = filledTag;
    String EXPANDED_TAG = arrowUpIcon, COLLAPSED_TAG = arrowDownIcon, OPERATE_TAG = editIcon;
}
