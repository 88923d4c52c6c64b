/*
 * Holds week, month and season rate strings for one pool type.
 */
package com.talrevex.chipquarterback.domain;

public class ItemPerformance {
    public int rebotType;
    public String weekRate;
    public String monthRate;
    public String seasonRate;
}
