/*
 * Plain record of public profile fields and one key/value pair, with no behaviour.
 */
package com.tencent.mbox.cp;

public class OppUserInfo {
  public String nickname;
  public int score;
  public int level;
  public String dataKey;
  public String dataValue;
  public int sex;
  public String openId;
  public int age;

}
