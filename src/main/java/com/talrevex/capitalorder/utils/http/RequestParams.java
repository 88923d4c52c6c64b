package com.talrevex.capitalorder.utils.http;

/**
 * The form fields of a request: the shared list of name/value pairs.
 */
public class RequestParams extends com.project.util.http.RequestParams {
}
