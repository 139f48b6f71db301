package bradavik.gps;

import bradavik.common.util.Params;

import javax.microedition.io.Connector;
import javax.microedition.io.Datagram;
import javax.microedition.io.DatagramConnection;

/** IGPSReader implementation that reads gps stream data from UDP datagram. */
public class UdpGpsReader extends BaseUDPGPSReader implements Runnable {

    /** The datagram connection that we read the packets from. */
    protected DatagramConnection m_con;

    /** The reading thread. */
    protected volatile Thread  m_thread = null;

    /** Indication that this reader was stopped. */
    protected volatile boolean m_stopped;

    protected boolean m_blocking = false;

    /** The port that the GPS packets arrive on. */
    protected int     m_port;
    
    /** the constructor. */
    public UdpGpsReader() {
        this(Params.UDP_GPS_PORT);
    }

    /** the constructor. */
    public UdpGpsReader(int port) {
        m_port = port;
        // The reader starts in the stopped state, so the first start() call creates the reading
        // thread.
        m_stopped = true;
    }

    /** IGPSReader  method. */
    public void start(int threadPriority) {
        // Calling start on a reader that is already running does nothing.
        if (m_stopped) {
            m_stopped = false;
            m_thread = new Thread(this);
            // A priority outside the allowed range is ignored, and the thread keeps its default.
            if (threadPriority >= Thread.MIN_PRIORITY && threadPriority <= Thread.MAX_PRIORITY) m_thread.setPriority(threadPriority);
            m_thread.start();
        }
    }

    /** IGPSReader  method. */
    public void stop() {
        m_stopped = true;
        // Closing the connection should interrupt receive()
        cleanUp();
        m_thread = null;
    }

    /** IGPSReader  method. */
    public void run() {
        try {
            // open connection to given port
            m_con = (DatagramConnection) Connector.open("datagram://:" + m_port);
        } catch (Exception e) {
            // Couldn't open connection - no gps reading
            cleanUp();
            return;
        }


        byte[] buf = new byte[1024];
        Datagram packet;

        try {

            // create new packet
            packet = m_con.newDatagram(buf, buf.length);
        } catch (Exception e) {
            // Couldn't create datagram - no gps reading
            cleanUp();        
            return;
        }

        // continue reading while not asked to stop
        while (!m_stopped && m_thread == Thread.currentThread()) {
            // Any Throwable from receive or parsing is caught, so a malformed datagram is dropped
            // and reading continues.
            try {

                // read packet:
                packet.reset();
                // The length is restored before every read, because receive() shrinks it to the
                // size of the datagram it last read.
                packet.setLength(1024);

                m_status = 1;

                // Blocks until a packet arrives.
                m_con.receive(packet);

                // we have work to do. Process packet
                processPacket(packet.getData(), packet.getLength());
            } catch (Throwable e) {
                // ignore any exception, and continue reading.
                if (!m_stopped) {
                    
                }
            }
        } // while()

        if (m_thread == Thread.currentThread()) cleanUp();
    } // run()

    /** Used to clean up instance members. */
    protected void cleanUp() {
        // The null check allows cleanUp to run twice, once from stop() and once at the end of
        // run().
        if (m_con != null) {
            try {
                m_con.close();
            } catch (Exception e) {
            }
            m_con = null;
        }
        m_status = 0;
    }

    
    /** IGPSReader  method. */
    public void suspend(boolean suspend) {
        // Do nothing, this reader can't go into suspended state.
    }
    
    /** IGPSReader  method. */
    public void destroy() {
        stop();
    }

}
