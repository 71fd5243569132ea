/*
 * Plain data holder for a frame's length, flag and kind.
 */
package unnamed;

public final class FrameHeader {
	public long length;
	public byte flag;
	public byte kind;
}
