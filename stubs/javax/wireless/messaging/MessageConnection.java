/*
 * Stand-in for JSR-120 (a device's SMS, not served by MicroEmulator 2.0.4): javax.wireless.messaging
 * MessageConnection, with only the members the lounge calls (close comes from Connection).
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    Message newMessage(String type, String address);

    void send(Message msg) throws IOException;
}
