package com.tencent.mbox.cp;

/**
 * Plain data holder for the local user's profile and currencies.
 */
public class UserInfo {
  public int gems;
  public int coins;
  public String nickname;
  public int level;
  public int exp;
  public int status;
  public String title;
  public String guildName;
  public int score;
  public int winCount;
  public String avatarUrl;
  public int rank;

}
