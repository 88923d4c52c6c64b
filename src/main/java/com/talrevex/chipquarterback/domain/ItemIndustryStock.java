/*
 * Holds the id, title and float rate of one industry stock.
 */
package com.talrevex.chipquarterback.domain;

public class ItemIndustryStock {
    public String id;
    public String title;
    public float rate;
}
