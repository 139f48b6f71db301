/*
 * A worker loop that takes the highest-priority request from its NetworkManager's shared queue,
 * waits on that queue when nothing can be dequeued, checks the network state, and processes the
 * request with GPS reading suspended. m_job exposes the running request so the manager can cancel
 * it, and m_running counts active jobs under the queue lock.
 */
package bradavik.network;

import java.util.Vector;

public class NetworkThread extends Thread
{
    private NetworkManager m_owner;
    
    private boolean m_stop = false;
    int m_id;
    NetworkRequest m_job;

    public NetworkThread(NetworkManager owner, int id)
    {
        super("Network thread #" + id);
        m_owner = owner;
        m_id = id;
    }
    
    @Override
    public void run()
    {
        while (!m_stop)
        {
            try
            {
                boolean bNetOK;
                byte nNetStateError;

                Vector queue = m_owner.m_queue;
                // Dequeue and wait share one lock, so an enqueue's notify cannot slip in between
                // the empty result and wait.
                synchronized (queue)
                {
                    m_job = m_owner.dequeue();
                    if (m_job == null)
                    {
                        try
                        {
                            // Woken by enqueue, auth callbacks, login completion or close; the
                            // loop then retries dequeue or checks m_stop.
                            queue.wait();
                        }
                        catch (InterruptedException e)
                        {
                        }
                    }
                }
                
                if (m_job != null)
                {
                    bNetOK = true;
                    if ((nNetStateError = m_owner.m_appServices.getNetworkState()) != 0)
                    {
                        String msg = "Network error";
                        m_job.onError((byte) -5, msg);
                        bNetOK = false;
                    }
                    
                    if (bNetOK)
                    {
                        try
                        {
                            if (m_owner.m_pGPSReader != null)
                            {
                                m_owner.m_pGPSReader.suspend(true);
                            }
                            
                            m_job.process();
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                        finally
                        {
                            // GPS is resumed even when process throws.
                            if (m_owner.m_pGPSReader != null)
                            {
                                m_owner.m_pGPSReader.suspend(false);
                            }
                        }
                    }
                    
                    m_job = null;
                    // Balances the increment dequeue made when it handed out this job.
                    synchronized (m_owner.m_queue)
                    {
                        --m_owner.m_running;
                    }
                }
            }
            catch (Throwable t)
            {
                t.printStackTrace();
            }
        }
    }

    void stopThread()
    {
        // The flag is checked only at loop top; a waiting thread exits after close's notifyAll.
        // The local copy guards against m_job becoming null concurrently.
        m_stop = true;
        NetworkRequest job = m_job;
        if (job != null)
        {
            job.cancel(false, false);
        }
    }
}
