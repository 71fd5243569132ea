package unnamed;

/**
 * The server's refusal of a CC message (both ids 0): the type and guid of the refused message
 * and the reason text.
 */
public final class RefuseMsg extends CCHead {
    /**
     * Type and guid together identify the refused message; code comes from the CC header fields.
     */
    public short code;
    public short type;
    public byte[] guid;
    public String reason;
}
