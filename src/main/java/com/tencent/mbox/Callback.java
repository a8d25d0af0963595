package com.tencent.mbox;

/**
 * Receives the outcome of an HttpRequest: the response body, or its error text.
 */
public interface Callback {
	void onComplete(HttpRequest request);

	/**
	 * Called instead of onComplete when the request fails; the request carries the error text.
	 */
	void onError(HttpRequest request);
}
