package unnamed;

/**
 * Plain profile fields. The status field starts at 0.
 */
public final class ProfileData
{

  /** 用户ID **/
  public long userId;

  /** 昵称 **/
  public String nickname;

  /** 等级 **/
  public short level;

  /** 积分 **/
  public long points;

  /** 货币 **/
  public long coins;

  /** 状态标记 **/
  public int status = 0;

}
