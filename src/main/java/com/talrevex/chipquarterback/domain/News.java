/*
 * Holds one news item: id, source, message, link and timestamp.
 */
package com.talrevex.chipquarterback.domain;

public class News {
    public String id;
    public String from;
    public String message;
    public String url;
    public String dateTime; //YYYY-MM-DD HH:MM:SS
}
