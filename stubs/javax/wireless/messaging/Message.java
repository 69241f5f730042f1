/*
 * Stand-in for JSR-120 (a device's SMS, not served by MicroEmulator 2.0.4): javax.wireless.messaging
 * Message, the type MessageConnection hands out and sends. No member is called on it.
 */
package javax.wireless.messaging;

public interface Message {
}
