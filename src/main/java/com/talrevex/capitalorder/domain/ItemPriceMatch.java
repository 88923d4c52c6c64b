package com.talrevex.capitalorder.domain;

import java.util.List;

/**
 * Recent matches of /user/queue/match, newest first; each row is comma-separated text.
 */
public class ItemPriceMatch {
    public List<String> match;
}
