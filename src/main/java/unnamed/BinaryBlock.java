/*
 * Holds a packet's size, extra data, payload and a two-byte header.
 */
package unnamed;

public final class BinaryBlock extends Packet2
{

  /** 文件大小 **/
  public long size;

  /** 字节数组1 **/
  public byte[] extraData;

  /** 字节数组2 **/
  public byte[] payload;

  public byte[] header;

  public BinaryBlock()
  {
    header = new byte[2];
  }
}
