/*
 * Extends CCHead with two public byte arrays: payload, initially null, and guid.
 */
package unnamed;

/**
附帶資料的 CCHead
 */
public class ExtendedPacket2 extends CCHead {

	public byte[] payload = null;
	public byte[] guid;

	public ExtendedPacket2() {
	}
}
