/*
 * Audio-get request that exposes its query params to callers.
 */
package me.belratro.request;

import me.ads.info.AudioGetRequest;

public class PlainRequest extends AudioGetRequest {
    public UrlParams getParams() {
        return params;
    }
}
