/*
 * Stand-in for the operator billing service behind a WMA (JSR-120) SMS connection.
 * Every send is refused as UNPAID (IOException) unless a test has called setPaid(true);
 * nothing in the game calls setPaid. Every attempt and every accepted message is recorded
 * in the public static fields below so that a test can see what the game sent.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class SmsConnection implements MessageConnection {

    private static boolean paid = false;

    /** number of send() calls, accepted or refused */
    public static int attempts;
    /** number of messages the billing service accepted */
    public static int sentCount;
    /** destination and text of the last send() call */
    public static String lastAddress;
    public static String lastText;

    private final String address;
    private boolean closed;

    /** Test switch: true = the billing service accepts (charges) every message. */
    public static void setPaid(boolean accept) {
        paid = accept;
    }

    public static boolean isPaid() {
        return paid;
    }

    SmsConnection(String address) {
        this.address = address;
    }

    public Message newMessage(String type) {
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException(type);
        }
        return new Text();
    }

    public void send(Message msg) throws IOException {
        if (closed) {
            throw new IOException("connection closed");
        }
        if (!(msg instanceof Text)) {
            throw new IllegalArgumentException();
        }
        attempts++;
        lastAddress = address;
        lastText = ((Text) msg).payload;
        if (!paid) {
            throw new IOException("billing refused: unpaid");
        }
        sentCount++;
    }

    public void close() {
        closed = true;
    }

    static final class Text implements TextMessage {

        String payload;

        public void setPayloadText(String data) {
            payload = data;
        }
    }
}
