/* Device stand-in: JSR-120 (WMA) is absent from MicroEmulator 2.0.4; only the members the MIDlet calls. */
package javax.wireless.messaging;

public interface Message {
    void setAddress(String address);

}
