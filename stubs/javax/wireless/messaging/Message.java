package javax.wireless.messaging;

/**
 * Stand-in for the Wireless Messaging API (JSR 120, not served by any registry): a message.
 */
public interface Message {
}
