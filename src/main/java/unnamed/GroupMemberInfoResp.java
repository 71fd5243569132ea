/*
 * A BaseRecord holding data and mask bytes, offset, time, width, height and name arrays, and a
 * file size.
 */
package unnamed;

public final class GroupMemberInfoResp extends BaseRecord
{

  /** 字节数组 **/
  public byte[] data;

  /** 掩码数组 **/
  public byte[] mask;

  /** 偏移量数组 **/
  public long[] offsets;

  public long[] times;

  public short[] widths;

  public short[] heights;

  /** 名称数组 **/
  public String[] names;

  /** 文件大小 **/
  public long fileSize;
}
