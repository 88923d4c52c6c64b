/*
 * Keeps request parameters as an ordered list of name/value pairs, which
 * HttpClientUtil.encodeParams turns into a request body.
 */
package com.project.util.http;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public class RequestParams {

    private List<Pair<String, String>> params;

    public RequestParams() {
        params = new ArrayList<Pair<String, String>>();
    }

    public void add(String name, String value) {
        params.add(new Pair<String, String>(name, value));
    }

    /**
     * Same as add: it appends, so putting a name twice sends it twice.
     */
    public void put(String name, String value) {
        add(name, value);
    }

    /**
     * Both getters return the internal list itself, so changes made through it alter what is sent.
     */
    public List<Pair<String, String>> getParams() {
        return params;
    }

    public List<Pair<String, String>> getPairs() {
        return params;
    }

}
