/*
 * Adds no fields and reuses the ItemExchange fields under its own type.
 */
package com.talrevex.chipquarterback.domain;

public class ItemExchangeOTC extends ItemExchange {
}
