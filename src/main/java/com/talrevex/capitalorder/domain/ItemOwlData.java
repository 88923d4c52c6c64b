package com.talrevex.capitalorder.domain;

/**
 * Chart data handed to BaseGraph; the order module only checks it for null.
 */
public class ItemOwlData {
}
