package com.tencent.mbox;

/**
 * Receives the outcome of an HttpRequest: the response body, or the error text in its cookie.
 */
public interface Callback {
	void onComplete(HttpRequest request);

	void onError(HttpRequest request);
}
