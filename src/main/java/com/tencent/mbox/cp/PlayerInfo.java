/*
 * Plain record of public player fields and one key/value pair, with no behaviour.
 */
package com.tencent.mbox.cp;

public class PlayerInfo {
  public String openId;
  public String nickname;
  public int score;
  public int type;
  public int time;
  public String dataKey;
  public String dataValue;
  public int sex;
  public int age;
}
