/*
 * Stand-in for the "sms" connection of a WMA (JSR-120) device, which MicroEmulator 2.0.4 does
 * not have. MicroEmulator's ConnectorImpl resolves Connector.open("<scheme>://...") by loading
 * org.microemu.cldc.<scheme>.Connection; this class answers for "sms" and hands out the
 * billing-service stand-in SmsConnection.
 */
package org.microemu.cldc.sms;

import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation {

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
        int start = name.indexOf("://");
        String address = start < 0 ? "" : name.substring(start + 3);
        if (address.length() == 0 || address.charAt(0) == ':') {
            // server mode ("sms://:port") is not offered by this stand-in
            throw new ConnectionNotFoundException(name);
        }
        return new SmsConnection(address);
    }
}
