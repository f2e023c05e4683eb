/*
 * Stand-in for a phone's "sms://" protocol, which MicroEmulator lacks: its
 * Connector.open loads org.microemu.cldc.<scheme>.Connection from the
 * classpath. Sending is done by the emulated network, which appends one line
 * "<number>\t<text>" (newlines in the text written as "\n") to the outbox file
 * named by the system property "sms.outbox".
 */
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection {

    private static final String PREFIX = "sms://";

    private String address;

    public javax.microedition.io.Connection openConnection(String url, int mode, boolean timeouts)
            throws IOException {
        Connection connection = new Connection();
        connection.address = url;
        return connection;
    }

    public Message newMessage(String type) {
        if (!type.equals("text")) {
            throw new IllegalArgumentException("Unsupported message type: " + type);
        }
        Text message = new Text();
        message.setAddress(address);
        return message;
    }

    public void send(Message message) throws IOException {
        String number = message.getAddress().substring(PREFIX.length());
        if (number.indexOf(':') >= 0) {
            number = number.substring(0, number.indexOf(':'));
        }
        if (number.length() == 0) {
            throw new IOException("No recipient number");
        }
        String outbox = System.getProperty("sms.outbox");
        if (outbox == null) {
            throw new IOException("No network: sms.outbox is not set");
        }
        String text = ((TextMessage) message).getPayloadText();
        String line = number + "\t" + text.replace("\n", "\\n") + "\n";
        OutputStream out = new FileOutputStream(outbox, true);
        out.write(line.getBytes("UTF-8"));
        out.close();
    }

    public void close() throws IOException {
        // Nothing to release: each send writes and closes the outbox.
    }

    /** A text message. */
    static class Text implements TextMessage {
        private String address;
        private String text;

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
