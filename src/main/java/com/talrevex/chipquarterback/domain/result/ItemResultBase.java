/*
 * Shared device fields inherited by most holders here; deviceType is always "A".
 */
package com.talrevex.chipquarterback.domain.result;

// 共用,裝置資訊參數
public class ItemResultBase {
    public String deviceToken;
    public String deviceUUID;
    public final String deviceType = "A";
    public String checksum;
}
