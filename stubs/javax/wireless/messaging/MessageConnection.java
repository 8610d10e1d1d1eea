/*
 * Stand-in for the Wireless Messaging API (JSR-120), which no package registry serves:
 * only what the game calls. Opened with Connector.open("sms://<number>"); MicroEmulator
 * resolves that scheme to org.microemu.cldc.sms.Connection (see there).
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {

    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message msg) throws IOException;
}
