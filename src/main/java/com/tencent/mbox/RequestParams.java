/*
 * Holds one request's target URL, packet version, parameter table and the setting names to copy
 * into it.
 */
package com.tencent.mbox;

import java.util.Hashtable;

public final class RequestParams {
	public short version = 1;
	public Hashtable params = null;
	public String url = "";
	public String name;
	public boolean secure;
	public String[] paramNames;

	public final void parseParamNames(String paramItems) {
		this.paramNames = TextUtil.splitOnAmpersand(paramItems, '&');
	}
}
