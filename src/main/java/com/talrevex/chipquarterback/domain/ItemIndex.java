/*
 * Holds a weighted index value in nil plus six more numeric strings.
 */
package com.talrevex.chipquarterback.domain;

public class ItemIndex {
    public String nil; //加權指數
    public String percent1;
    public String high;
    public String percent2;
    public String multi;
    public String percent3;
    public String percent4;
}
