/*
 * The constructor takes a short header and a byte payload but stores neither, and the class has no
 * fields.
 */
package unnamed;

public final class Frame {

    public Frame(short header, byte[] payload)
    {
    }
}
