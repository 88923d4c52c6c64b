/*
 * A list of strings under its own type, adding no members.
 */
package com.talrevex.graphview;

import java.util.ArrayList;

public class ItemPriceMatch extends ArrayList<String> {
}
