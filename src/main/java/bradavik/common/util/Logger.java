/*
 * Routes log text from a background queue to one of three sinks chosen by s_method: 1 prints to
 * the console, 2 buffers bytes and posts them over HTTP, 3 writes framed records to a data stream.
 * metaData formats a message and enqueues it on s_thread, whose run loop dequeues one message at a
 * time and passes it to doLog. For HTTP, doLog appends to s_loggerBuffer and writeToHTTP posts it
 * in chunks, each prefixed with s_fileNameBytes. s_fileNameBytes must be set, through a "New log
 * file: " message while m_newFile is true, before any post. The buffer and s_writePos are shared
 * between these methods and guarded by the class lock.
 */
package bradavik.common.util;

import com.welrevia.dev.api.ISysServices;
import com.welrevia.dev.infra.app.IHttpConnection;
import com.welrevia.dev.infra.gps.IGPSReader;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class Logger
{
    /**
     * Selects the sink in doLog and flush: 0 drops messages, 1 console, 2 HTTP buffer, 3 data
     * stream.
     */
    private static int s_method = 0; // Method 0 = no log
    /**
     * formatMessage stamps each line with milliseconds elapsed since class load, not wall-clock
     * time.
     */
    private static long s_startTime = System.currentTimeMillis();
    private static int s_forceFlushLevel = 2;
    /**
     * Holds the file name as written by writeUTF (two-byte length, then modified UTF-8), copied
     * unchanged to the front of every HTTP request body.
     */
    public static byte[] s_fileNameBytes;
    /**
     * The logger thread notifies this lock once its run loop has ended, so a waiting caller can
     * learn that it finished.
     */
    static Object s_threadLock = new Object();
    /**
     * Carriage return plus line feed, appended after each buffered message.
     */
    private static final byte[] END_LINE = { 13, 10 };
    /**
     * Number of bytes in s_loggerBuffer that are used and not yet posted; it drops after each
     * successful post.
     */
    private static int s_writePos = 0;
    private static boolean s_autoFlush;
    private static boolean s_immediateFlush;
    private static String s_url;
    private static byte[] s_loggerBuffer;
    private static int BUFFER_SIZE = 262144;
    private static byte[] s_httpBuffer;
    /**
     * Upper bound on one POST body including the file-name prefix, and the fill level at which
     * auto-flush starts a post.
     */
    private static int HTTP_BUFFER_SIZE = 1024;
    private static IGPSReader s_GPSReader = null;
    private static LoggerThread s_thread;
    /**
     * Each record written here is the command id, then the byte length, then the message bytes;
     * s_crcSynch serializes those three writes.
     */
    private static DataOutputStream s_crcOutput;
    private static int s_crcCmdId;
    private static Object s_crcSynch;

    /**
     * The system services interface
     */
    private static ISysServices m_sysServices;


    /**
     * Single consumer of queued messages; callers add messages from any thread through addMessage.
     */
    static class LoggerThread extends Thread
    {
        /**
         * When set, run skips waiting and calls flush after handling at most one message, then
         * clears the flag.
         */
        public boolean m_forceFlush;
        private boolean m_continue = true;
        /**
         * While true, a message starting with "New log file: " replaces the file name instead of
         * being logged; other messages are still logged.
         */
        public boolean m_newFile = false;
        private Vector m_msgQueue;
        public Vector m_ScrMsgQueue;
        public Object m_lock;

        public LoggerThread()
        {
            m_msgQueue = new Vector();
            m_ScrMsgQueue = new Vector();
            m_lock = new Object();
        }

        /**
         * Null and empty messages are dropped; notify wakes run if it is waiting on an empty
         * queue.
         */
        public void addMessage(String message)
        {
            if(message != null && !message.equals(""))
            {
                synchronized(m_lock)
                {
                    m_msgQueue.addElement(message);
                    m_lock.notify();
                }
            }
        }

        /**
         * Removes at most one message per pass while holding m_lock, then does the slow I/O after
         * releasing it, so producers are not blocked during an HTTP post.
         */
        public void run()
        {
            while(m_continue)
            {
                try
                {
                    String message = null;
                    synchronized(m_lock)
                    {
                        if(m_msgQueue.size() > 0)
                        {
                            message = (String)m_msgQueue.firstElement();
                            m_msgQueue.removeElementAt(0);
                        }
                        else if(!m_forceFlush)
                        {
                            try
                            {
                                // Waits only when the queue is empty and no flush is pending; an
                                // interrupt simply lets the loop check the queue again.
                                m_lock.wait();
                            }
                            catch(InterruptedException ie)
                            {
                            	// Purposely ignored
                            }
                        }
                    }
                    if(message != null)
                    {
                        if(!m_newFile)
                        {
                            doLog(message);
                        }
                        else if(message.startsWith("New log file: "))
                        {
                            m_newFile = false;
                            // Posts the bytes already buffered before the name changes, so they go
                            // out under the previous file name.
                            flush();
                            ByteArrayOutputStream tmpB = new ByteArrayOutputStream();
                            DataOutputStream tmpD = new DataOutputStream(tmpB);
                            // For example, the name "a.txt" becomes 7 bytes: the length 0x0005
                            // followed by the five characters.
                            tmpD.writeUTF(message.substring("New log file: ".length()));
                            tmpD.flush();
                            s_fileNameBytes = tmpB.toByteArray();
                        }
                        else
                        {
                            doLog(message);
                        }
                    }
                    if(m_forceFlush)
                    {
                        flush();
                        m_forceFlush = false;
                    }
                }
                catch(Throwable ex)
                {
                    // Catching everything keeps the loop alive after a failed post or write.
                    ex.printStackTrace();
                }
            }
            synchronized(s_threadLock)
            {
                s_threadLock.notify();
            }
        }
    }

	/**
	 * Repeats while bytes remain. Each pass copies the file-name prefix plus as many log bytes as
	 * fit in HTTP_BUFFER_SIZE and posts them. On a 200 response it removes the sent bytes; on any
	 * other response it stops and leaves them for the next flush.
	 */
	private static synchronized void writeToHTTP()
		throws Exception 
	{
		IHttpConnection connection = null;
	    DataOutputStream output = null;
	    IGPSReader gps = s_GPSReader;
	    try 
	    {
		    if (gps != null) 
		    {
			    // GPS reading is suspended for the whole transfer and resumed in the finally
			    // block, even if a post throws.
			    gps.suspend(true);
		    }
			
		    while (s_writePos > 0) 
		    {
		        int bufPos = 0;
		        System.arraycopy(s_fileNameBytes, 0, s_httpBuffer, 0, s_fileNameBytes.length);
		        bufPos += s_fileNameBytes.length;
		        // Example: with a 7-byte prefix and 2000 buffered bytes, the first pass sends 1017
		        // bytes, for a 1024-byte body. The second pass sends the remaining 983 bytes,
		        // because 983 + 7 is less than 1024.
		        int len = (((s_writePos + bufPos) < HTTP_BUFFER_SIZE) ? s_writePos : (HTTP_BUFFER_SIZE - bufPos));
		        System.arraycopy(s_loggerBuffer, 0, s_httpBuffer, bufPos, len);
		        bufPos += len;
		        connection = m_sysServices.createHttpConnection(s_url, 2, false);                
		        connection.setRequestMethod("POST");
		        connection.setRequestHeader("Content-Length", String.valueOf(bufPos));
		        connection.setRequestHeader("User-Agent", "MapApp");
		        connection.setRequestHeader("Pragma", "no-cache");
		        connection.setRequestHeader("Cache-Control", "no-store");
		        output = new DataOutputStream(connection.openOutputStream());
		        output.write(s_httpBuffer, 0, bufPos);
		        output.close();
		        output = null;
		        if (connection.getResponseCode() == 200) 
		        {
		        	shiftLoggerBuffer(len);
		            connection.close();
		            connection = null;
		        }
		        else
		        {
		            // A non-200 response ends the loop without shifting, so the same bytes are
		            // sent again at the next flush.
		            break;
		        }
		    }
	    }
	    finally
	    {
	        // clean up
	        if(output != null) {
	        	output.close();
	        }
	        if(connection != null) {
	        	connection.close();
	        }
	        if(gps != null) {
	        	gps.suspend(false);
	        }
	    }
	}

    /**
     * Moves the unsent tail to the start of the buffer; a count larger than the buffered length is
     * ignored.
     */
    private static void shiftLoggerBuffer(int pos) 
    {
    	if(pos > s_writePos) {
    		return;
    	}
    	else {
	        System.arraycopy(s_loggerBuffer, pos, s_loggerBuffer, 0, s_writePos - pos);
	        s_writePos = s_writePos - pos;
    	}
    }

    public static void debug(Object message) 
    {
        if(s_method != 0) {
        }
    }

    public static void info(Object message) 
    {
        if(s_method != 0) {
        }
    }

    public static void warn(Object message) 
    {
        if(s_method != 0) {
        }
    }

    public static void error(Object message) 
    {
        if(s_method != 0) {
        }
    }

    public static void fatal(Object message) 
    {
        if(s_method != 0) {
        }
    }

    public static void metaData(Object message) 
    {
        if(s_method != 0) {
            // Lines come out as "<elapsed ms> [METADATA] <text>", for example "1234 [METADATA]
            // route loaded".
            s_thread.addMessage(formatMessage(message, "METADATA"));
        }
    }

    /**
     * Exceptions from posting are swallowed, so callers continue and the unsent bytes stay
     * buffered.
     */
    public static void flush() {
    	if(s_method == 2) {
    		try {
    			Logger.writeToHTTP();
    		}
    		catch(Exception ex) {
    			
    		}
    	}
    	if(s_method == 3) {
    	}
    }

    private static synchronized void writeToCRC(String message)
    {
        if(s_crcOutput != null)
        {
            // getBytes uses the platform default encoding, so the length written is a byte count,
            // not a character count.
            byte[] msgBytes = message.getBytes();
            try
            {
                synchronized(s_crcSynch)
                {
                    s_crcOutput.writeInt(s_crcCmdId);
                    s_crcOutput.writeInt(msgBytes.length);
                    s_crcOutput.write(msgBytes);
                    s_crcOutput.flush();
                }
            }
            catch(IOException e)
            {
            	e.printStackTrace();
            }
        }
    }

    private static String formatMessage(Object message, String level)
    {
        StringBuffer msgFormatter = new StringBuffer();
        msgFormatter.append(System.currentTimeMillis() - s_startTime);
        msgFormatter.append(" [");
        msgFormatter.append(level);
        msgFormatter.append(']');
        msgFormatter.append(' ');
        msgFormatter.append(message);
        return msgFormatter.toString();
    }

    /**
     * Synchronized on the class, like writeToHTTP, so appends and posts never change s_writePos at
     * the same time.
     */
    private static synchronized void doLog(String message)
	{
        if(s_method == 1)
        {
            System.out.println(message);
        }
		else if(s_method == 2)
        {
            byte[] msgBytes = message.getBytes();
            // A message that would not fit is dropped whole, not truncated; the strict comparison
            // always leaves at least one byte of the buffer unused.
            if(msgBytes != null && (s_writePos + msgBytes.length + END_LINE.length < s_loggerBuffer.length))
            {
                System.arraycopy(msgBytes, 0, s_loggerBuffer, s_writePos, msgBytes.length);
                s_writePos += msgBytes.length;
                System.arraycopy(END_LINE, 0, s_loggerBuffer, s_writePos, END_LINE.length);
                s_writePos += END_LINE.length;
            }
            // Immediate flush posts after every message; auto-flush posts only once at least one
            // full request's worth (1024 bytes) is buffered.
            if(s_immediateFlush || (s_autoFlush && s_writePos >= HTTP_BUFFER_SIZE))
            {
                flush();
            }
        }
		else if(s_method == 3)
        {
            writeToCRC(message);
        }
	}    
}
