package bradavik.network;

import bradavik.common.app.IAppServices;
import bradavik.common.app.IAuthDataListener;
import bradavik.common.app.ILoginListener;
import bradavik.common.app.IResponseListener;
import bradavik.common.app.Request;
import bradavik.common.util.Logger;

import com.welrevia.dev.infra.gps.IGPSReader;

import java.util.Enumeration;
import java.util.Vector;

/** NetworkManager is a system that handles HTTP requests.
 */
public class NetworkManager implements IAuthDataListener
{  
    /**
     * Set by onAuthData under the m_queue lock and kept across later failures.
     */
    static String s_authUser;
    static String s_authPass;
    static boolean s_sendAuthHeader = false;
    public static int m_cumulativeDataSize = 0;
    public static String s_sessionID = "-1";
    
    /**
     * Created by initNetworkManager and cleared by stopNetManager.
     */
    static NetworkManager s_instance;
    static boolean s_isAuthNeeded = false;
    
    private static Object s_loginLock = new Object();
    
    /** Number of threads in the networkManager ThreadPool */
    public static int m_numOfThreads = -1;

    /** Represents the response listener of the application that must receive errors on connectivity */
    public IResponseListener m_genericResponseListener;
    public String m_serverCode = "FF";
    public int m_maxBlockingRetries = 2;
    /**
     * 1000 * 60 * 15 = 900000 ms, that is 15 minutes.
     */
    public int m_timeOut = 1000 * 60 * 15; //timeout
        
    IGPSReader m_pGPSReader;
    
    private NetworkThread[] m_threadPool;
    
    /**
     * Besides holding pending jobs, this is the monitor guarding m_running, m_waitingForAuthData
     * and m_loginListener. Worker threads wait on it.
     */
    Vector m_queue = new Vector();
    /**
     * Jobs dequeued but not finished. dequeue increments it and NetworkThread decrements it, both
     * under m_queue.
     */
    int m_running = 0;
    IAppServices m_appServices;
    private LoginListener m_loginListener = null;
    private boolean m_waitingForAuthData = false;
    private long m_lastRequestTime = 0;
    boolean m_shouldSerializeCallBacks;
    public boolean m_invokeAPNSelectionOnError = false;
    
    /**
     * Worker threads start at once. A threadPriority of 0 or less keeps the default priority.
     */
    protected NetworkManager(IAppServices appServices, int numOfThreads, int threadPriority, boolean serializeCallBacks)
    {
        m_shouldSerializeCallBacks = serializeCallBacks;
        m_numOfThreads = numOfThreads;
        m_appServices = appServices;
        m_threadPool = new NetworkThread[numOfThreads];
        for (int i = 0; i < numOfThreads; i ++)
        {
            NetworkThread worker = new NetworkThread(this, i);
            if (threadPriority > 0)
            {
                worker.setPriority(threadPriority);
            }
            m_threadPool[i] = worker;
            worker.start();
        }
    }
    
    public static synchronized NetworkManager initNetworkManager(IResponseListener genericResponseListener, IAppServices appServices, String serverURL, int numOfTheads, int threadPriority, boolean serializeCallBacks, boolean collectCellData, boolean invokeAPNSelectionOnError)
    {
        // Later calls reuse the existing instance, so the thread count, priority and
        // serializeCallBacks are ignored. The listener and flags below are still replaced.
        if (s_instance == null)
        {
            s_instance = new NetworkManager(appServices, numOfTheads, threadPriority, serializeCallBacks);
        }
        
        s_instance.m_genericResponseListener = genericResponseListener;
        s_instance.m_invokeAPNSelectionOnError = invokeAPNSelectionOnError;
        
        if (serverURL != null)
        {
            String s = serverURL.trim();
            // A URL of 3 characters or fewer after trimming is ignored, and the previous
            // m_serverURL stays.
            if (s.length() > 3)
            {
                NetworkRequest.m_serverURL = s;
            }
        }
        
        if (NetworkRequest.m_serverURL == null)
        {
        }
        NetworkRequest.m_collectCellData = collectCellData;
        return s_instance;
    }
    
    /**
     * Get the single running instance of the network manager
     *
     * @return NetworkManager
     */
    public static synchronized NetworkManager getInstance()
    {
        if (s_instance == null)
        {
            Logger.fatal("NetworkManager:getNetManager: NetworkManager has not been initiated!");
            
            // Returns null rather than throwing, so callers must check.
            return null;
        }
        
        return s_instance;
    }
    
    /**
     * Stop the the s_instance of the NetworkManager which will also clear the
     * thread pool objects and the pending jobs queue.
     */
    public static synchronized void stopNetManager()
    {
        if (s_instance != null)
        {
            // s_instance is cleared, so a later initNetworkManager builds a new manager with
            // new threads.
            s_instance.close();
            s_instance = null;
        }
    }
    
    private void close()
    {
        //iterate over thread pool and stop
        for (int i = 0; i < m_threadPool.length; i++)
        {
            // Stop flags are set before the notifyAll below, so woken workers leave their loop
            // instead of waiting again.
            m_threadPool[i].stopThread();
        }

        /* Inform all with their isRunning condition that they need to stop */
        Vector queue = m_queue;
        synchronized (queue)
        {
            //Free all waiting threads
            clearQueue();
            queue.notifyAll();
        }
    }
    
    public void sendRequest(Request request, IResponseListener responseListener, int priority)
    {
        // Set before validation, so even a rejected call resets the idle time.
        m_lastRequestTime = System.currentTimeMillis();
        
        if (request == null || responseListener == null)
        {
            throw new IllegalArgumentException("Request and ResponseListener must not be null");
        }
        
        NetworkRequest newJob = new NetworkRequest(m_appServices, request, responseListener, priority);
        
        synchronized (m_queue)
        {
            enqueue(newJob);
        }
    }
    
    public int cancelRequest(Request request, boolean onlyPending)
    {
        int rc = 0;
        if (request != null)
        {
            synchronized (m_queue)
            {
                //first look in active threads
                for (int i = 0; i < m_threadPool.length; i++)
                {
                    NetworkRequest networkRequest = m_threadPool[i].m_job;
                    if (networkRequest != null && networkRequest.m_request == request)
                    {
                        if (!onlyPending)
                        {
                            networkRequest.cancel(false, true);
                        }
                        else
                        {
                            // With onlyPending, a running match is left to finish and -1 tells the
                            // caller so.
                            rc = -1;
                        }
                    }
                }

                //next, look in queue
                if (m_queue.size() > 0)
                {
                    Enumeration requests = m_queue.elements();
                    while (requests.hasMoreElements())
                    {
                        NetworkRequest networkRequest = (NetworkRequest)requests.nextElement();

                        if (networkRequest.m_request == request)
                        {
                            // Matching queued jobs are cancelled but stay in the queue. dequeue
                            // can still hand them to a worker.
                            networkRequest.cancel(false, true);
                        }
                    }
                }
            }
        }
        return rc;
    }
    
    /**
     * Jobs already taken by workers, and m_running, are unaffected.
     */
    public void removeAllPendingRequests()
    {
        //Clear queue.
        //Threads already running will complete the request
        synchronized (m_queue)
        {
            m_queue.removeAllElements();
        }
    }
    
    /**Enqueue the new job
    * @param job job to enqueue
    */
    void enqueue(NetworkRequest job)
    {
        Vector queue = m_queue;
        //add job
        synchronized (queue)
        {
            m_queue.addElement(job);
            // Wakes one waiting worker for the one job added.
            queue.notify();
        }
    }
    
     /**Dequeue the new job
    * @return job that will be dequeued by the thread (can be null).*/
    NetworkRequest dequeue()
    {
        NetworkRequest job = null;
        
        //Stop dequeueing requests while waiting for AuthData;
        //will restart after user cancels or supplies auth data
        synchronized (m_queue)
        {
            if (!m_waitingForAuthData)
            {
                //dequeue job with the highest priority
                int highestPriority = Integer.MIN_VALUE;
                NetworkRequest temp = null;
                for (int i = 0, size = m_queue.size(); i < size; i++)
                {
                    temp = (NetworkRequest)m_queue.elementAt(i);

                    // While a login listener is set, requests that need login are skipped. Only
                    // the others can run.
                    if ((m_loginListener == null || (m_loginListener != null && !temp.m_request.m_isLoginRequired)) && temp.m_priority > highestPriority)
                    {
                        job = temp;
                        highestPriority = job.m_priority;
                    }
                }
                
                if(job != null)
                {
                    // The job counts as running from here, before a worker processes it.
                    m_queue.removeElement(job);
                    ++m_running;
                }
            }
        }
        
        // Null when the queue is empty, auth data is awaited, or every queued job needs login.
        return job;
    }
    
    private void clearQueue()
    {
        synchronized (m_queue)
        {
            m_queue.removeAllElements();
        }
    }
    
    /**
     * Called for a request that needs authentication. A fresh copy is always re-queued with the
     * original base priority.
     */
    void handleAuthentication(NetworkRequest request)
    {
        synchronized (m_queue)
        {
            if (!m_waitingForAuthData)
            {
                // A header on the failed connection means the credentials were sent and rejected.
                // So the user is asked again, with the old name filled in.
                String authString = request.m_connection.getRequestProperty("Authorization");
                if (authString == null) //have never supplied authentication header
                {
                    if (s_authPass != null) //have stored auth info
                    {
                        // Stored credentials were not sent yet, so the retry uses them without
                        // asking.
                        s_sendAuthHeader = true;
                    }
                    else //have no auth info
                    {
                        m_waitingForAuthData = true;
                        // Dequeueing stays suspended until onAuthData or onCancel clears this
                        // flag.
                        m_appServices.getNetworkAuthData(this, null, false);
                    }
                }
                else //get auth data again but send previously supplied name
                {
                    m_waitingForAuthData = true;
                    m_appServices.getNetworkAuthData(this, s_authUser, true);
                }
            }
            //Place back on queue so it is sent again with auth header
            enqueue(new NetworkRequest(m_appServices, request.m_request, request.m_responseListener, request.m_basePriority));
        }
    }
    
    @Override
    public void onAuthData(String user, String password)
    {
        Vector queue = m_queue;
        synchronized (queue)
        {
            // Updated under the same lock dequeue uses, so workers woken below see the new
            // credentials.
            s_authUser = user;
            s_authPass = password;
            s_sendAuthHeader = true;
            //restart dequeueing jobs which was suspended when auth was required
            m_waitingForAuthData = false;
            
            queue.notifyAll();
        }
    }
    
    @Override
    public void onCancel()
    {
        Vector queue = m_queue;
        synchronized (queue)
        {
            //restart dequeueing jobs which was suspended when auth was required
            m_waitingForAuthData = false;
            
            queue.notifyAll();
        }
    }
    
    private static class LoginListener implements ILoginListener
    {
        NetworkManager m_mgr;
        Request m_request;
        IResponseListener m_responseListener;
        
        /**Restarts dequeueing of requests
        */
        @Override
        public void loginOK()
        {
            Vector queue = m_mgr.m_queue;
            synchronized (queue)
            {
                // Clearing the listener lets dequeue hand out login-required requests again.
                // notifyAll wakes workers blocked meanwhile.
                m_mgr.m_loginListener = null;
                
                queue.notifyAll();
            }
        }

        /**process failed login
        * @param error reason for failure
        */
        @Override
        public void loginFaild(Request request, byte error, String msg)
        {
            //should cancel any requests in queue
            m_mgr.cancelRequest(m_request, false);
            
            m_responseListener.errorReceived(m_request, error, msg);
        }
    }
    
    /** Sets the interval of cell data collection.
     * 
     * @param interval - collection interval
     */
    public static void setCellIdCollectionInterval(int interval)
    {
        NetworkRequest.m_cellDataCollectionInterval = interval;
    }
    
    /**  Helps to know how long ago we have sent a request
     * it can be used for example for sending some keep alive requests
     */
    public long getTimeFromLastRequest()
    {
        // Before any request has been sent, m_lastRequestTime is 0, so this returns the current
        // epoch time.
        return System.currentTimeMillis() - m_lastRequestTime;
    }
}
