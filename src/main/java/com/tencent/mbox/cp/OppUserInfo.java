package com.tencent.mbox.cp;

/**
 * Plain data holder for an opponent's profile with public fields and no validation.
 */
public class OppUserInfo {
  public String nickname;
  public int score;
  public int level;
  public String title;
  public String guildName;
  public int winCount;
  public String avatarUrl;
  public int rank;

}
