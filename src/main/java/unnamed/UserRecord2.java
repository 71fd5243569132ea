/*
 * Plain holder for a user's id, type, status, role, rank, nickname and signature.
 */
package unnamed;

public final class UserRecord2
{
	public long uin;
	public short type;
	public short status;
	public byte role;
	public short rank;
	public String nickname;
	public String signature;
}
