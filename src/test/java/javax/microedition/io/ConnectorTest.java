/*
 * Opens a datagram connection through `Connector` on a local port, sends it one packet from a
 * plain DatagramSocket, and checks the received length and bytes. It also checks that a scheme
 * `Connector` does not open fails with IOException.
 */
package javax.microedition.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.junit.Test;

/** Connector opens the j2ab connections, as bradavik/gps/UdpGpsReader does. */
public class ConnectorTest {

    @Test
    public void datagramIsReceivedOnLoopbackWithItsLength() throws Exception {
        // Binding to port 0 picks a free port. The probe is closed so that `Connector` can bind
        // the same port.
        DatagramSocket probe = new DatagramSocket(0);
        int port = probe.getLocalPort();
        probe.close();
        // No host before the port opens the connection to receive on that port.
        DatagramConnection con = (DatagramConnection) Connector.open("datagram://:" + port);
        DatagramSocket sender = new DatagramSocket();
        try {
            byte[] sent = "$GPGGA".getBytes("US-ASCII");
            sender.send(new DatagramPacket(sent, sent.length, InetAddress.getByName("127.0.0.1"), port));
            byte[] buf = new byte[1024];
            Datagram packet = con.newDatagram(buf, buf.length);
            // `reset` and `setLength(1024)` offer the whole buffer to `receive`, which then sets
            // the length to the 6 bytes that arrived.
            packet.reset();
            packet.setLength(1024);
            con.receive(packet);
            assertEquals(sent.length, packet.getLength());
            assertEquals("$GPGGA", new String(packet.getData(), 0, packet.getLength(), "US-ASCII"));
        } finally {
            sender.close();
            con.close();
        }
    }

    @Test
    public void unknownSchemeIsNotOpened() {
        try {
            Connector.open("socket://127.0.0.1:80");
            fail();
        } catch (IOException expected) {
        }
    }
}
