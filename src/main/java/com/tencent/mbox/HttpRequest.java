/*
 * Carries one request's URL, optional body, listener, method and error text, while the static URLs
 * are shared by all requests. The method is GET until setMethod changes it. The body is copied on
 * the way in through setBody and on the way out through getBody, so no caller shares the stored
 * array.
 */
package com.tencent.mbox;

/**
 * 表示一个Http请求，包括请求的地址、请求时携带的数据、重试次数、
 * 请求所受理的侦听器
 */
public final class HttpRequest {
    public static String primaryUrl = "http://server.example/";
    public static String gameUrl  = "http://game.example/play/";
    public static String fallbackUrl = "http://game.example/play/";
    /**
     * No method here changes it, so getRetryCount returns 5 for every request.
     */
    private int retryCount = 5;
    private String url;
    private byte[] body;
    private Callback listener;
    private String errorText = "";
    private String method;
    private boolean enabled = false;
    public long loadedDataSize = 0;

    public HttpRequest(final String url, final byte[] body, final Callback listener) {
        this.url = url;
        this.body = body;
        this.listener = listener;
        method = "GET";
    }

    public final void setUrl(String url) {
        this.url = url;
    }


    public final void setErrorText(String errorText) {
        this.errorText = errorText;
    }

    public final void setMethod(String method) {
        this.method = method;
    }

    public final String getMethod() {
        return method;
    }

    public final Callback getListener() {
        return listener;
    }

    /**
     * Each call builds a new copy, so edits to the result never reach the request; with no body it
     * returns null.
     */
    public final byte[] getBody() {
        byte[] bc = null;
        if (body != null) {
            bc = new byte[body.length];
            System.arraycopy(body, 0, bc, 0, bc.length);
        }

        return bc;

    }

    public final boolean isCancelled() {
        return false;
    }

    public final String getErrorText() {
        return errorText;
    }

    public final String getUrl() {
        return url;
    }

    public final int getRetryCount() {
        return retryCount;
    }

    public final void setBody(byte[] body) {
        // Cleared first so that a null argument leaves the request with no body instead of the old
        // one.
        this.body = null;
        if (body != null) {
            this.body = new byte[body.length];
            System.arraycopy(body, 0, this.body, 0, this.body.length);
        }
    }

}
