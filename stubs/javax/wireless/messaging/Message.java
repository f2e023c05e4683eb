/*
 * Stand-in for WMA's (JSR-120) javax.wireless.messaging.Message, which
 * MicroEmulator does not ship. Only the members the program uses.
 */
package javax.wireless.messaging;

public interface Message {
    /** The address, e.g. "sms://+12345". */
    String getAddress();
    void setAddress(String address);
}
