package javax.wireless.messaging;

/**
 * Stand-in for the Wireless Messaging API (JSR 120, not served by any registry): a text message.
 */
public interface TextMessage extends Message {

    void setPayloadText(String data);
}
