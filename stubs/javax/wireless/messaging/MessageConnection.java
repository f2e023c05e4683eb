/*
 * Stand-in for WMA's (JSR-120) javax.wireless.messaging.MessageConnection,
 * which MicroEmulator does not ship. Only the members the program uses;
 * org.microemu.cldc.sms.Connection implements it.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    /** A new message of the given type ("text") addressed like this connection. */
    Message newMessage(String type);
    void send(Message message) throws IOException;
}
