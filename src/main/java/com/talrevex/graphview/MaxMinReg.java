package com.talrevex.graphview;

/**
 * The highest and lowest price of the visible data and the points where they are drawn.
 */
public class MaxMinReg {
    public float maxPrice;
    public float minPrice;
    public float maxPriceX;
    public float maxPriceY;
    public float minPriceX;
    public float minPriceY;
}
