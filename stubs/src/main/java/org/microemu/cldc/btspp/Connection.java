/*
 * Stand-in glue: MicroEmulator's Connector opens a protocol through a class named
 * org.microemu.cldc.<protocol>.Connection and has none for btspp. This one hands the URL on to
 * BlueCove, the phone's Bluetooth stack here.
 */
package org.microemu.cldc.btspp;

import java.io.IOException;

import org.microemu.microedition.io.ConnectionImplementation;

import com.intel.bluetooth.MicroeditionConnector;

public class Connection implements ConnectionImplementation {
    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
        return MicroeditionConnector.open(name, mode, timeouts);
    }
}
