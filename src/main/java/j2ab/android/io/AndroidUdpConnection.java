/*
 * Adapts a java.net DatagramSocket to the MIDP DatagramConnection interface. The constructor binds
 * a local port taken from the connection name. Receive fills a Datagram's buffer and records how
 * many bytes arrived.
 */
package j2ab.android.io;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

import javax.microedition.io.Datagram;
import javax.microedition.io.DatagramConnection;

public class AndroidUdpConnection implements DatagramConnection{

	private DatagramSocket mSocket = null;
	
	public AndroidUdpConnection(String name) {
		try {
			int pindex = name.lastIndexOf(':');
			if (pindex >= 0) {
				int port = Integer.valueOf(name.substring(pindex + 1)).intValue();
				mSocket = new DatagramSocket(port);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public Datagram newDatagram(byte[] buf, int size) throws IOException {
		return new Datagram(buf);
	}

	@Override
	public void receive(Datagram dgram) throws IOException {
		// With no socket, receive reports an IOException without touching the buffer.
		if (mSocket != null) {
			// The packet wraps the datagram's own array, so received bytes land in it directly and
			// only the length must be copied back.
			DatagramPacket gpsPacket = new DatagramPacket(
											dgram.m_buf, 
											dgram.m_buf.length);

			//  接着调用 receive 方法接收客户端所送的数据   
			mSocket.receive(gpsPacket);
			dgram.setLength(gpsPacket.getLength());
		} else {
			throw new IOException("Datagram socket is not open");
		}
	}

	@Override
	public void close() throws IOException {
		if (mSocket != null) {
			mSocket.close();
		}
	}
}
