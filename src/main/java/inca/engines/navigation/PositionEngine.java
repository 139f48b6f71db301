/*
 * Runs a background thread that polls a GPS reader about once a second, keeps the newest raw
 * packet, the newest valid fix with its count of consecutive fixes, and the newest non-GPS
 * position, and hands spare time to listeners. Other threads steer it only through flags: reader
 * change, demo mode, pause and stop are picked up by the loop at the start or end of an iteration,
 * and a pending reader change makes the packet getters return null. Each iteration reads a packet
 * if the reader has a new one, runs mainLoop to update fix state and notify the navigation engine
 * and listener, passes the planned sleep to onIdle callbacks, then sleeps the rest.
 */
package inca.engines.navigation;

import bradavik.gps.DemoGPSReader;

import com.sun.lwuit.Display;
import com.welrevia.dev.api.ISysServices;
import com.welrevia.dev.infra.gps.GPSPacket;
import com.welrevia.dev.infra.gps.IGPSReader;

import inca.engines.IPositionListener;

public class PositionEngine extends Thread
{
    private final boolean DO_PROFILING = true;
    
    // control variables for the thread
    private final int OVERTIME_CHECK = 1100;
    /**
     * A real read resets the wait limit to this; once no raw packet has arrived for this long,
     * measured from the last packet's creation time, the loop substitutes an empty packet, runs
     * mainLoop, and lowers the limit to MAX_PACKET_WAIT_TIME_ON_NULL.
     */
    private final int MAX_PACKET_WAIT_TIME = 1500;
    private final int MAX_PACKET_WAIT_TIME_ON_NULL = 1000;
    /**
     * The counter is post-incremented before the test, so the first three status-2 packets in a
     * row keep the fix chain and the fourth breaks it: 0, 1 and 2 fail >= 3, then 3 passes.
     */
    private final int MAX_CONSECUTIVE_GPS_INVALID_PKTS_ALLOWED = 3;
    /**
     * The listener gets onIdle only if more than this many ms remain after the navigation engine's
     * share.
     */
    private final int MIN_TIME_FOR_IDLE = 300;

    private boolean m_stop = false;
    private boolean m_pause = false;
    /**
     * A paused loop waits on this lock; resumeEngine and stopEngine notify it.
     */
    private Object m_pauseLock = new Object();

    private CellIdPositioner m_cellIdPositioner;

    /**
     * Must be set before demo mode is enabled, because the demo reader is built from its route's
     * repository and topology helper.
     */
    NavigationEngine m_navEngine = null;
         
    private boolean m_demoMode = false;
    
    // This indicator is set by other threads to let the PositionEngine thread know
    // that it needs to re-initiate the GPS Reader
    private boolean m_gpsReaderChanged = true;

    private IPositionListener m_listener;
    
    /**
     * Newest raw packet, or an empty one the loop creates when packets stop arriving; its creation
     * time drives the sleep and timeout arithmetic in run.
     */
    private GPSPacket m_lastGpsPacket = new GPSPacket();
    /**
     * Last status-1 raw packet, carrying the consecutive-fix count; replaced by a fresh packet on
     * every reader change.
     */
    private GPSPacket m_lastValidGpsPacket = new GPSPacket();
    private GPSPacket m_tempValidGpsPacket = new GPSPacket();
    /**
     * Last status-1 packet whose source is not raw GPS, used only as a fallback in
     * getValidPosition.
     */
    private GPSPacket m_lastValidNonGpsPacket = new GPSPacket((byte) 1);
    
    /**
     * True while the current run of fixes is unbroken, so the next fix extends
     * m_numConsecutiveFixes instead of restarting at 1.
     */
    private boolean m_prevGpsPacketValid = false;
    private int m_numConsecutiveInvalid;

    /**
     * The reader's packet counter as returned by the last getGPSData; a read happens only when
     * getPacketCount exceeds it, and a reader change sets it back to 0.
     */
    private int m_packetCount;
    
    private StringBuffer m_gpsLogBuffer = new StringBuffer(80);
    private boolean m_logGpsData = false;
       
    /**
     * initRoute waits on this for up to a second at a time; demoMode notifies it so the wait ends
     * when demo mode is switched.
     */
    private Object m_demoGpsWaiter = new Object();
    
    /**
     * When set and demo mode is off, used in place of the system services reader and started
     * regardless of m_useGpsReader.
     */
    IGPSReader m_extGpsReader;
    IGPSReader m_gpsReader;
    
    /**
     * Decides only whether a reader obtained from system services, or the emulator fallback, is
     * started.
     */
    private boolean m_useGpsReader = true;
    private boolean m_useNonGpsPositioningFromGpsReader = true;

    /**
     * One runnable reused for all UI-thread callbacks; m_type selects the callback and is set just
     * before each callSeriallyAndWait.
     */
    private CallBacksRunnable m_callBacksRunnable = new CallBacksRunnable(this);
    
    private ISysServices m_sysServices;
    // [0] - position engine thread, [1] - GPS reader thread
    private int[] m_threadPrioritys;

    /**
     * Tries to create the reader now; any throwable is swallowed and, if no reader results,
     * m_gpsReaderChanged stays true so the first loop iteration tries again.
     */
    public PositionEngine(ISysServices sysServices, boolean useGpsReader)
    {
        super("PositionEngine");
        
        m_sysServices = sysServices;
        m_threadPrioritys = new int[] {Thread.NORM_PRIORITY, Thread.NORM_PRIORITY};
        m_useGpsReader = useGpsReader;

        try
        {
            createGpsReader();
        }
        catch (Throwable e)
        {
            
        }
        if (m_gpsReader != null)
        {
            // if we actually have a GPS reader here upon construction of PositionEngine that means
            // that it won't be necessary to force GPS reader creation on the first loop (GPS reader is allocated here)
            m_gpsReaderChanged = false;        
        }
    }

    public void start() 
    {
        // Does nothing once stopEngine has run, so a stopped engine is not started.
        if (!m_stop)
        {
            setPriority(m_threadPrioritys[0]);
            super.start();
        }
    }

    public void stopEngine()
    {
        // Besides setting the flag, wakes a paused loop so it sees m_stop and exits; a sleeping
        // loop exits after its current sleep. Failures to destroy the reader are ignored.
        m_stop = true;
        synchronized (m_pauseLock)
        {
            m_pauseLock.notify();
        }
        if (m_gpsReader != null)
        {
            try
            {
            	m_gpsReader.destroy();                
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Only sets the flag; the loop acts on it at the end of its current iteration by stopping the
     * reader and waiting on m_pauseLock.
     */
    public void pauseEngine()
    {
        m_pause = true;
    }
    
    public void resumeEngine()
    {
        synchronized (m_pauseLock)
        {
            // Notifies only when a pause is pending, under the same lock the loop waits on, so the
            // flag change and the wake-up are seen together.
            if (m_pause)
            {
                m_pause = false;
                m_pauseLock.notify();
            }                
        }
    }

    public void useGpsReader(boolean use)
    {
        if (m_useGpsReader != use)
        {
            m_useGpsReader = use;

            // In demo mode the demo reader is started regardless of this flag, so no reader change
            // is needed.
            if (!m_demoMode)
            {
                gpsReaderChanged();
            }
        }
    }
    
    public void useNonGpsPositioningFromGpsReader(boolean use)
    {
        m_useNonGpsPositioningFromGpsReader = use;
    }

    public void useCellIdPositioning(boolean useCellIdPosition)
    {
        // Each call with true builds a new positioner bound to the current listener and asks it
        // for a position at once; that result is not kept here. False drops the positioner, ending
        // the cell id fallback.
        if (useCellIdPosition)
        {
            m_cellIdPositioner = new CellIdPositioner(m_sysServices, m_listener);
            m_cellIdPositioner.getPosition();
        }
        else
        {
            m_cellIdPositioner = null;
        }
    }

    public void demoMode(boolean demoMode)
    {
        // createGpsReader reads the route from the navigation engine in demo mode, so enabling
        // demo without it would fail there.
        if (demoMode && m_navEngine == null)
        {
            throw new RuntimeException("Demo mode cannot be activated without setting navigation engine");
        }

        if (m_demoMode != demoMode)
        {
            m_demoMode = demoMode;
            // The loop swaps to or from the demo reader on its next iteration; notifying the
            // waiter lets a blocked initRoute recheck m_demoMode.
            gpsReaderChanged();

            synchronized (m_demoGpsWaiter)
            {
                m_demoGpsWaiter.notify();
            }
        }
        
    }

    public boolean demoMode()
    {
        return m_demoMode;
    }

    public void gpsReaderChanged()
    {
        m_gpsReaderChanged = true;
    }

    public void logGpsData(boolean shouldLog)
    {
        m_logGpsData = shouldLog;
    }

    public void setListener(IPositionListener listener)
    {
        m_listener = listener;
    }

    public void setNavigationEngine(NavigationEngine navEngine)
    {
        m_navEngine = navEngine;
    }
    
    public GPSPacket getLastGpsPacket()
    {
        GPSPacket gpsPacket = null;
        
        // Null while a reader change is pending, so callers get no packet from a reader being
        // replaced.
        if (!m_gpsReaderChanged)
        {
            gpsPacket = m_lastGpsPacket;
        }
        return gpsPacket;
    }
    
    public GPSPacket getLastValidGpsPacket(boolean locationCorrection)
    {
        GPSPacket gpsPacket = null;
        
        if (!m_gpsReaderChanged)
        {
            // A location-corrected packet from the navigation engine is preferred; the raw last
            // valid packet is the fallback, and a status-0 one, as after a reader change, gives
            // null.
            if (locationCorrection && m_navEngine != null)
            {
                gpsPacket = m_navEngine.getLastValidLcGpsPacket();
            }
            if (gpsPacket == null)
            {
                gpsPacket = m_lastValidGpsPacket;
                if (gpsPacket.m_status == 0)
                {
                    gpsPacket = null;
                }
            }
        }
        return gpsPacket;       
    }

    public GPSPacket getValidGpsPacket(int maxAge, boolean locationCorrection)
    {
        GPSPacket gpsPacket = null;
        
        if (!m_gpsReaderChanged)
        {
            if (locationCorrection && m_navEngine != null)
            {
                gpsPacket = m_navEngine.getValidLcGpsPacket(maxAge);
            }
            if (gpsPacket == null)
            {
                gpsPacket = m_lastValidGpsPacket;

                // Age test: a packet created at 10000 with maxAge 2000 is rejected at 12500
                // because 12000 < 12500, and accepted at 11900.
                if (gpsPacket.m_status == 0 || gpsPacket.m_creationTime + maxAge < System.currentTimeMillis())
                {
                    gpsPacket = null;
                }
            }
        }
            
        return gpsPacket;               
    }

    public GPSPacket getValidGpsPacket(int maxAge, int minConsecutiveFixes, boolean locationCorrection)
    {
        GPSPacket gpsPacket = getValidGpsPacket(maxAge, locationCorrection);
        // Also rejects fixes from a chain shorter than minConsecutiveFixes; for example a packet
        // with 2 consecutive fixes fails a minimum of 3.
        if (gpsPacket != null && gpsPacket.m_numConsecutiveFixes < minConsecutiveFixes)
        {
            gpsPacket = null;
        }
        
        return gpsPacket;
    }

    /**
     * Get valid position:
     * try to find fresh GPS packet (< maxAgeOfGps). If not available, and other fallback
     * (cell id or some other source of non-gps) is available, use this fallback.
     */
    public GPSPacket getValidPosition(int maxAgeOfGps)
    {
        return getValidPosition(maxAgeOfGps, true);
    }

    public GPSPacket getValidPosition(int maxAgeOfGps, boolean allowCellIdFallback)
    {
        // Order of sources: a fresh GPS fix with location correction allowed, then the reader's
        // own non-GPS position if enabled, then the cell id positioner. With allowCellIdFallback
        // false only the GPS fix is tried.
        GPSPacket gpsPacket = getValidGpsPacket(maxAgeOfGps, true);
        if (gpsPacket == null && allowCellIdFallback)
        {
            if (m_useNonGpsPositioningFromGpsReader)
            {
                gpsPacket = getValidNonGpsPacket(maxAgeOfGps);
            }
            if (gpsPacket == null && m_cellIdPositioner != null)
            {
                gpsPacket = m_cellIdPositioner.getPosition();
            }
        }
        
        return gpsPacket;
    }
    
    private GPSPacket getValidNonGpsPacket(int maxAge)
    {
        GPSPacket gpsPacket = m_lastValidNonGpsPacket;
        if (gpsPacket.m_status == 0 ||
            gpsPacket.m_creationTime + maxAge < System.currentTimeMillis())
        {
            gpsPacket = null;
        }
        
        return gpsPacket;
    }
    
    // Be criticly carefull if using the functions below:
    
    boolean isGpsReaderChanged()
    {
        return m_gpsReaderChanged;
    }
    
    private void notifyGps()
    {
        // Runs on the engine thread; the navigation engine is called directly, while the listener
        // call is posted to the UI thread and this thread blocks until it finishes, delaying the
        // rest of the iteration.
        if (m_navEngine != null)
        {
            m_navEngine.onGps();
        }            
        if (m_listener != null)
        {
            // the listener is called on the UI thread
            m_callBacksRunnable.m_type = 1;
            Display.getInstance().callSeriallyAndWait(m_callBacksRunnable);
        }
    }

    private void notifyReaderChanged()
    {
        // Called by run before the new reader is created, so both receive the reader being
        // replaced, or null after a pause; unlike notifyGps, the listener is called on the engine
        // thread.
        if (m_navEngine != null)
        {
            m_navEngine.onGpsReaderChanged(m_gpsReader);
        }            
        if (m_listener != null)
        {
            m_listener.onGpsReaderChanged(m_gpsReader);
        }
    }

    private void notifyOnIdle(long startTime, int idleTime)
    {
        // The navigation engine gets the whole budget first and the listener only what is left, if
        // over MIN_TIME_FOR_IDLE. Example: a budget of 950 of which the engine uses 700 leaves
        // 250, so the listener is skipped.
        if (m_navEngine != null && idleTime > 0)
        {
            idleTime -= notifyIdleSingle(m_navEngine, idleTime);
        }

        if (m_listener != null && idleTime > MIN_TIME_FOR_IDLE)
        {
            idleTime -= notifyIdleSingle(m_listener, idleTime);
        }
    }
    
    private int notifyIdleSingle(IPositionListener listener, int idleTime)
    {
        // Returns the ms the callback took, so the caller can shrink the remaining budget.
        long preNotify = System.currentTimeMillis();        
        listener.onIdle(idleTime);
        
        return (int)(System.currentTimeMillis() - preNotify);
    }
    
    public void run() 
    {     
        // sleep time while no new packet is read, grows by 50 ms up to 500 ms
        long timeAfterMissRead = 0;
        
        int maxPacketWaitingTime = MAX_PACKET_WAIT_TIME;

        while (!m_stop)
        {
            try
            {
                long preLoop = System.currentTimeMillis();
    
                // Resets the fix chain and discards packets from the old reader before replacing
                // it, so getters cannot return a fix from a previous source.
                if (m_gpsReaderChanged)
                {
                    m_prevGpsPacketValid = false;
    
                    m_lastValidGpsPacket = new GPSPacket();
                    m_lastValidNonGpsPacket = new GPSPacket((byte) 1);
                    
                    notifyReaderChanged();
    
                    try
                    {
                        createGpsReader();
                    }
                    catch (Throwable e)
                    {
                        
                    }
                    m_gpsReaderChanged = false;
                    m_packetCount = 0;
                }
                
                GPSPacket newPacket = null;
               
                // A reader count above m_packetCount means unread data; getGPSData fills newPacket
                // and returns the new count.
                if (m_gpsReader != null && m_packetCount < m_gpsReader.getPacketCount())
                {
                    newPacket = new GPSPacket();
                    m_packetCount = m_gpsReader.getGPSData(newPacket);                    
                    
                	if (newPacket.m_source == 0 || newPacket.m_source == 3)
                	{
                        // These are raw gps packets to be handled. Non-raw gps packets are
                        // treated as "location-only"
                        m_lastGpsPacket = newPacket;
                	}
                	else
                	{
                        // Valid non-raw packets are kept only as non-GPS positions; nulling
                        // newPacket makes this iteration time its sleep as if nothing was read.
                        if (newPacket.m_status == 1)
                        {
                            m_lastValidNonGpsPacket = newPacket;
                        }

                        newPacket = null;
                	}
                }                
    
                long timeToSleep;
                
                if (newPacket != null)
                {
                    mainLoop(preLoop);
                    
                    // Example for the sleep below: a packet created at 10000 and processed by
                    // 10300 gives a sleep of 705, waking near 11005.
                    long postLoop = System.currentTimeMillis();
                    // wake up about a second after the creation of the last packet
                    timeToSleep = 1005 - (postLoop - m_lastGpsPacket.m_creationTime);
                    maxPacketWaitingTime = MAX_PACKET_WAIT_TIME;
                    timeAfterMissRead = 0;
                }
                else
                {
                    // Once the gap reaches the wait limit, an empty packet stamped with the
                    // current time replaces the last one, so mainLoop still notifies listeners and
                    // the next timeout is measured from now. Example: last packet at 20000, a
                    // check at 21500 triggers; the limit then drops to 1000, so the next trigger
                    // is at 22500 or later.
                    long timeSinceLastPacket = preLoop - m_lastGpsPacket.m_creationTime;
                    if (timeSinceLastPacket >= maxPacketWaitingTime)
                    {
                    	m_lastGpsPacket = new GPSPacket();
                    	m_lastGpsPacket.m_creationTime = preLoop;
                    	
                        mainLoop(preLoop);                        
                        maxPacketWaitingTime = MAX_PACKET_WAIT_TIME_ON_NULL;
                    }
    
                    // Backoff between polls without data: 50, 100, and so on up to 500 ms; a
                    // successful read resets it.
                    if (timeAfterMissRead < 500)
                    {
                    	timeAfterMissRead += 50;
                    }
                    timeToSleep = timeAfterMissRead;
                }                
    
                // Idle callbacks get the planned sleep minus 50 ms; their run time is then
                // subtracted from the sleep, with a floor of 50 ms.
                long preIdle = System.currentTimeMillis();
                // notify subscribers and sleep            
                notifyOnIdle(preIdle, (int)timeToSleep - 50);
    
                long time2BeDone = timeToSleep - (System.currentTimeMillis() - preIdle);

                // minimal sleep is 50 ms
                if (time2BeDone < 50) { time2BeDone = 50; }
                   
                try
                {
                    sleep(time2BeDone);
                }
                catch (InterruptedException e)
                {
                }   
                            
            }
            catch (Throwable e)
            {
                // Any throwable in the iteration skips its sleep; a pending pause is still honored
                // before the loop retries at once.
                synchronized (m_pauseLock)
                {
                    if (m_pause)
                    {
                        internalDoPause();
                        try
                        {
                            m_pauseLock.wait();
                        }
                        catch (InterruptedException e1)
                        {
                        }
                    }                
                }
                continue;
            }
            
            synchronized (m_pauseLock)
            {
                // Pauses only after a full iteration: internalDoPause stops the reader, then the
                // thread waits until resumeEngine or stopEngine notifies.
                if (m_pause)
                {
                    internalDoPause();
                    try
                    {
                        m_pauseLock.wait();
                    }
                    catch (InterruptedException e)
                    {
                    }
                }                
            }
        }
    }
    
    private void internalDoPause()
    {
        // Marks the reader changed so that after resume the loop resets fix state and creates a
        // new reader. If stop throws, the reader and flag are left as they were.
        if (m_gpsReader != null)
        {
            try
            {
                m_gpsReader.stop();
                m_gpsReaderChanged = true;
                m_gpsReader = null;
            }
            catch (Exception e)
            {
            }
        }
    }
    
    private void mainLoop(long timeStart)
    {
		// Status 1 extends the fix chain: if the previous valid packet had 4 consecutive fixes and
		// the chain is unbroken, this one gets 5; after a break it restarts at 1. Status 2 packets
		// count toward breaking the chain; other statuses change no counters. Listeners are
		// notified in every case.
		if (m_lastGpsPacket.m_status == 1)
		{
		    m_numConsecutiveInvalid = 0;
		    
            m_tempValidGpsPacket = m_lastGpsPacket;        
            if (m_prevGpsPacketValid)
            {
                m_tempValidGpsPacket.m_numConsecutiveFixes = m_lastValidGpsPacket.m_numConsecutiveFixes + 1;    
            }
            else
            {
                m_tempValidGpsPacket.m_numConsecutiveFixes = 1;
                m_prevGpsPacketValid = true;
            }
		    
            m_lastValidGpsPacket = m_tempValidGpsPacket;
		}
		else if (m_lastGpsPacket.m_status == 2)
		{
		    if (m_numConsecutiveInvalid++ >= MAX_CONSECUTIVE_GPS_INVALID_PKTS_ALLOWED)
		    {
                m_prevGpsPacketValid = false;	        
		    }
		}

        notifyGps();
    }
    
    private void createGpsReader()
    {
        // Readers are chosen in order: demo reader, external reader, system services reader, then
        // on an emulator a UDP reader loaded by class name. The previous reader is stopped first.
        // Only the last two depend on m_useGpsReader to be started, and started readers run at the
        // second stored priority.
        boolean startGps = true;                
        if (m_gpsReader != null)
        {
            m_gpsReader.stop();
            m_gpsReader = null;
        }

        if (m_demoMode)
        {
            m_gpsReader = new DemoGPSReader(m_navEngine.m_navRoute.m_repository, m_navEngine.m_navRoute.m_topoUtil);
        }
        
        if (m_gpsReader == null && m_extGpsReader != null)
        {
            m_gpsReader = m_extGpsReader;
        }            
        
        if (m_gpsReader == null)
        {
            m_gpsReader = m_sysServices.createGpsReader();
            if (m_gpsReader == null && m_sysServices.isEmulator())
            {
                try
                {
                    Class gpsUdpClass = Class.forName("bradavik.gps.UdpGpsReader");	                
                    m_gpsReader = (IGPSReader)gpsUdpClass.newInstance();
                }
                catch (Throwable e)
                {
                    // Don't really handle it
                    e.printStackTrace();
                }
            }
            startGps = m_useGpsReader;
        }

        if (m_gpsReader != null && startGps)
        {
            m_gpsReader.start(m_threadPrioritys[1]);
        }
    }
    
    void initRoute()
    {        
        // Blocks the calling thread while demo mode stays on, until the demo reader has set up its
        // route and delivered a status-1 packet. A successful route setup skips the wait to look
        // for packets at once; otherwise it waits up to a second, less if demoMode is switched.
        // Packets read here advance m_packetCount, so the run loop does not read them again.
        if (m_demoMode)
        {
            DemoGPSReader demoGpsReader = (DemoGPSReader)m_gpsReader;

            boolean demoInitialized = false;
            boolean demoPacketAvailable = false;
            while (m_demoMode && (!demoInitialized || !demoPacketAvailable))
            {
                if (!demoInitialized)
                {
                    demoInitialized = demoGpsReader.initRoute();
                    if (demoInitialized)
                    {
                        continue;
                    }
                }
                else if (!demoPacketAvailable)
                {
                    if (m_packetCount < m_gpsReader.getPacketCount())
                    {
                        GPSPacket newPacket = new GPSPacket();
                        m_packetCount = m_gpsReader.getGPSData(newPacket);
                        m_lastGpsPacket = newPacket;
                        if (m_lastGpsPacket.m_status == 1)
                        {
                            return;
                        }
                    }
                }

                synchronized (m_demoGpsWaiter)
                {
                    try
                    {
                        m_demoGpsWaiter.wait(1000);     
                    }
                    catch (InterruptedException e)
                    {
                    }
                }
            }
        }
    }
       
    public boolean gpsDisconnected()
    {
    	// True with no reader or when the reader's status is anything but 1.
    	return m_gpsReader == null || m_gpsReader.getStatus() != 1;
    }  
    
    public int gpsStatus()
    {
        // 0 when there is no reader, otherwise the reader's own status.
        return m_gpsReader == null ? 0 : m_gpsReader.getStatus();
    }
    
    /**
     * Carries callbacks onto the UI thread for notifyGps; type 1 calls the listener's onGps, and
     * any throwable is printed so it does not escape on the UI thread. Other types do nothing.
     */
    static class CallBacksRunnable implements Runnable
    {
        int m_type;
        PositionEngine m_outer;
    
    
        CallBacksRunnable(PositionEngine outer)
        {
            m_outer = outer;
        }
    
        public void run()
        {
            switch (m_type)
            {
                case 1:
                {
                    try
                    {
                        m_outer.m_listener.onGps();
                    }
                    catch (Throwable th)
                    {
                        th.printStackTrace();
                    }
                    break;                
                }
            }
        }
    }    
}
