/*
 * Stand-in for JSR-120 (a device's SMS, not served by MicroEmulator 2.0.4): javax.wireless.messaging
 * TextMessage, with only the member the lounge calls.
 */
package javax.wireless.messaging;

public interface TextMessage extends Message {
    void setPayloadText(String data);
}
