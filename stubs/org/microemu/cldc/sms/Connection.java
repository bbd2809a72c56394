package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

/**
 * Stand-in for the operator's SMS billing service, found by MicroEmulator's Connector for
 * "sms://" addresses. It answers unpaid: every send fails unless a test's own call set it paid.
 */
public class Connection implements ClosedConnection, MessageConnection {

    private static boolean paid;
    private String address;

    /** For tests only: makes the billing service accept (true) or refuse (false) payments. */
    public static void setPaid(boolean accept) {
        paid = accept;
    }

    public javax.microedition.io.Connection open(String name) throws IOException {
        Connection connection = new Connection();
        connection.address = name;
        return connection;
    }

    public Message newMessage(String type) {
        return new TextMessage() {
            public void setPayloadText(String data) {
            }
        };
    }

    public void send(Message msg) throws IOException {
        if (address == null || !paid) {
            throw new IOException("payment refused");
        }
    }

    public void close() throws IOException {
    }
}
