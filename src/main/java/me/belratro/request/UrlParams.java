/*
 * Query-parameter map that stores values as strings and renders itself as a query encoded in its
 * charset, UTF-8 unless set. Every insertion path, including the overridden put, goes through
 * putParam, which drops null values.
 */
package me.belratro.request;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class UrlParams extends HashMap<String, String> {

    private static final long serialVersionUID = 1L;
    String charset;

    public UrlParams() {
        this("UTF-8");
    }

    UrlParams(String charset) {
        this.charset = charset;
    }

    void setCharset(String charset) {
        this.charset = charset;
    }

    public String addParam(String key, Object value) {
        return putParam(key, value);
    }

    public String addParam(String key, String value) {
        return putParam(key, value);
    }

    /**
     * A null value leaves any existing entry untouched and returns null. Other values are stored
     * through toString, so 5 becomes "5". super.put is needed because put itself routes back here.
     */
    private String putParam(String key, Object value) {
        if (value != null)
            return super.put(key, value.toString());
        return null;
    }

    @Override
    public String toString() {
        List<NameValuePair> paramList = new ArrayList<>();

        for (String key : keySet())
            paramList.add(new BasicNameValuePair(key, get(key)));

        // Pairs follow the HashMap's key order, so the parameter order is not fixed.
        return URLEncodedUtils.format(paramList, charset);
    }

    @Override
    public String put(String key, String value) {
        return addParam(key, value);
    }
}
