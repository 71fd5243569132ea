package unnamed;

/**
 * 空报文，是扩充Packet2基类，什么也不干
 */
public final class EmptyMessage extends Packet2 {
	
}
