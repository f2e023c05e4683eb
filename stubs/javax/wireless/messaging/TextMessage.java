/*
 * Stand-in for WMA's (JSR-120) javax.wireless.messaging.TextMessage, which
 * MicroEmulator does not ship. Only the members the program uses.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {
    String getPayloadText();
    void setPayloadText(String text);
}
