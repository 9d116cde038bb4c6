/*
 * Stand-in for the museum around the guide: its Bluetooth beacons, its Bluetooth content server,
 * a Bluetooth GPS receiver and the guide's content address on the web. It runs BlueCove's emulator
 * service on a loopback port; the guide's BlueCove (bluecove.stack=emulator) joins it there.
 *
 *   java -cp target/lib/ariadna-stubs.jar:target/lib/bluecove.jar:target/lib/bluecove-emu.jar museum.Museum
 *
 * Settings (system properties, defaults in brackets):
 *   bluecove.emu.rmiRegistryPort  the emulator service's port [8090]
 *   museum.bt        the guide's beacon list [src/main/resources/bt]
 *   museum.content   a folder per language with the files to serve [stubs/content]
 *   museum.route     NMEA sentences the GPS receiver sends [stubs/route/museum-walk.nmea]
 *   museum.gps       the GPS receiver's address [00A0B1C200EE]
 *   museum.dwell     seconds the visitor stays by each beacon [25]
 *   museum.http      the port of the web content server, the guide's HTTP proxy [8091]
 */
package museum;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;

import com.intel.bluetooth.BlueCoveImpl;

public class Museum {
    static final File CONTENT = new File(System.getProperty("museum.content", "stubs/content"));

    public static void main(String[] args) throws Exception {
        String port = System.getProperty("bluecove.emu.rmiRegistryPort", "8090");
        System.setProperty("java.rmi.server.hostname", "127.0.0.1");
        System.setProperty("bluecove.stack", "emulator");
        System.setProperty("bluecove.emu.rmiRegistryHost", "127.0.0.1");
        System.setProperty("bluecove.emu.rmiRegistryPort", port);
        com.intel.bluetooth.rmi.Server.start(port);

        List<String> beacons = new ArrayList<String>();
        List<String> servers = new ArrayList<String>();
        BufferedReader bt = new BufferedReader(new FileReader(System.getProperty("museum.bt", "src/main/resources/bt")));
        for (String line; (line = bt.readLine()) != null; ) {
            String[] entry = line.trim().split("\\|");
            if (entry.length < 2) continue;
            beacons.add(entry[0].toUpperCase());
            String[] values = entry[1].split(",");
            for (int i = 1; i < values.length; i++) {
                String value = values[i].trim().toUpperCase();
                if (value.length() == 12 && !servers.contains(value)) servers.add(value);
            }
        }
        bt.close();

        for (String address : servers) {
            onDevice(address, true, new ContentServer());
        }
        String gps = System.getProperty("museum.gps", "00A0B1C200EE");
        onDevice(gps, true, new GpsReceiver(new File(System.getProperty("museum.route", "stubs/route/museum-walk.nmea"))));
        ContentServer.startHttp(Integer.parseInt(System.getProperty("museum.http", "8091")));

        Object[] stacks = new Object[beacons.size()];
        for (int i = 0; i < stacks.length; i++) {
            stacks[i] = onDevice(beacons.get(i), false, null);
        }
        System.out.println("Museum open: beacons " + beacons + ", content servers " + servers + ", GPS receiver " + gps);
        walk(beacons, stacks, Long.parseLong(System.getProperty("museum.dwell", "25")) * 1000);
    }

    /**
     * The visitor walks from beacon to beacon in the list's order, over and over: only the beacon
     * nearby can be discovered.
     */
    static void walk(List<String> beacons, Object[] stacks, long dwell) throws Exception {
        for (int i = 0; ; i = (i + 1) % stacks.length) {
            BlueCoveImpl.setThreadBluetoothStackID(stacks[i]);
            LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.GIAC);
            System.out.println("Visitor at beacon " + beacons.get(i));
            Thread.sleep(dwell);
            LocalDevice.getLocalDevice().setDiscoverable(DiscoveryAgent.NOT_DISCOVERABLE);
        }
    }

    /**
     * Makes an emulated device with the given address on a BlueCove stack of its own, and runs
     * service (if any) on it in a thread of its own. Returns the stack's id.
     */
    static Object onDevice(final String address, final boolean discoverable, final Service service) throws Exception {
        final Object[] stack = new Object[1];
        final Exception[] failure = new Exception[1];
        Thread thread = new Thread(address) {
            public void run() {
                try {
                    synchronized (stack) {
                        try {
                            BlueCoveImpl.useThreadLocalBluetoothStack();
                            BlueCoveImpl.setConfigProperty("bluecove.deviceAddress", address);
                            LocalDevice.getLocalDevice().setDiscoverable(discoverable ? DiscoveryAgent.GIAC : DiscoveryAgent.NOT_DISCOVERABLE);
                            stack[0] = BlueCoveImpl.getThreadBluetoothStackID();
                        } catch (Exception e) {
                            failure[0] = e;
                        }
                        stack.notifyAll();
                    }
                    if (service != null && failure[0] == null) {
                        service.serve();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };
        synchronized (stack) {
            thread.start();
            while (stack[0] == null && failure[0] == null) stack.wait();
        }
        if (failure[0] != null) throw failure[0];
        return stack[0];
    }

    interface Service {
        void serve() throws IOException;
    }
}
