/*
 * Stand-in for a device's SMS (JSR-120), which MicroEmulator 2.0.4 does not serve. Its Connector
 * opens "sms://..." by loading org.microemu.cldc.sms.Connection. Sending records the message
 * (prints the number and the text); nothing is sent anywhere.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements MessageConnection, ConnectionImplementation {

    /** Every message "sent", as "number: text", for whoever wants to look. */
    public static final java.util.Vector sent = new java.util.Vector();

    static final class Text implements TextMessage {
        final String address;
        String text;

        Text(String address) {
            this.address = address;
        }

        public void setPayloadText(String data) {
            text = data;
        }
    }

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
        return this;
    }

    public Message newMessage(String type, String address) {
        return new Text(address);
    }

    public void send(Message msg) throws IOException {
        Text t = (Text) msg;
        String number = t.address.startsWith("sms://") ? t.address.substring(6) : t.address;
        sent.addElement(number + ": " + t.text);
        System.out.println("SMS (not sent) to " + number + ": " + t.text);
    }

    public void close() {
    }
}
