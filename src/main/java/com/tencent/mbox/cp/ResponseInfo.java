package com.tencent.mbox.cp;

public class ResponseInfo {
  /**
   * Package-private so CpHandler can read info.code directly; the other fields are reachable only
   * through getters.
   */
  int code;
  private int subCode;
  private String message;
  
	public ResponseInfo(int code,int subCode, String message) {
		this.code = code;
    this.subCode = subCode;
    this.message = message;
	}

  public int getCode() {
    return this.code;
  }

  public int getSubCode() {
    return subCode;
  }

  public String getMessage() {
    return message;
  } 
}
