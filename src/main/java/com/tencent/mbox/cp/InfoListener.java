/*
 * Response callback with type codes; CpHandler acts only on CODE_1 and CODE_2, and in each case
 * only when info.code is 0.
 */
package com.tencent.mbox.cp;

public interface InfoListener {
	public static final int CODE_1 = 1;
	public static final int CODE_2 = 2;
	public static final int CODE_3 = 3;
	public static final int CODE_4 = 4;
	public static final int CODE_5 = 5;
	public static final int CODE_6 = 6;
	public static final int CODE_7 = 7;
	public static final int CODE_8 = 8;
	public static final int CODE_9 = 9;
	public static final int CODE_10 = 10;
	public static final int CODE_11 = 11;
	public static final int CODE_12 = 12;
	public static final int CODE_13 = 13;
	
	/**
	 * type selects the case and info carries the result code.
	 */
	void onResponse(int type, ResponseInfo info);
}
