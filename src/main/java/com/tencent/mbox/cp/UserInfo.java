/*
 * Plain record of public profile, win/loss, honor and key/value fields, with no behaviour.
 */
package com.tencent.mbox.cp;

public class UserInfo {
  public int lost;
  public int win;
  public String nickname;
  public int level;
  public int honor;
  public int status;
  public String dataKey;
  public String dataValue;
  public int score;
  public int sex;
  public String openId;
  public int age;

}
