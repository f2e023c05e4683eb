import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

// Send one short text message through the WMA messaging connection.
public final class SmsSender implements Runnable {
    // Target "sms://" connection address.
    private final String address;

    // Short message payload.
    private final String messageText;

    // Normalize the address and prepare an SMS sender task.
    public SmsSender(String address, String messageText) {
        StringBuffer normalizedAddress = new StringBuffer();
        if (address != null) {
            for (int i = 0; i < address.length(); i++) {
                // Example: "+12 345-67" becomes "+1234567"; a plus anywhere but index 0 is
                // dropped.
                if ((Character.isDigit(address.charAt(i))) || (address.charAt(i) == '+' && i == 0)) {
                    normalizedAddress.append(address.charAt(i));
                }
            }
        }
        this.address = AppConfig.concat("sms://", normalizedAddress.toString());
        this.messageText = messageText;
    }

    public final void run() {
        MessageConnection connection = null;
        try {
            connection = (MessageConnection) Connector.open(address);
            TextMessage message = (TextMessage) connection.newMessage("text");
            message.setPayloadText(messageText);
            connection.send(message);
            RequestQueue.cursor.appendLog("SMS", AppConfig.getText(71));
        } catch (Throwable e) {
            RequestQueue.cursor.appendLog("SMS", AppConfig.getText(55));
        } finally {
            // Closing runs on both paths; the connection is still null if opening failed.
            AppConfig.close(connection);
        }
    }
}
