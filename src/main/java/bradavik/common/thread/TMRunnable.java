/*
 * Adapts an ITMDoRun callback to Runnable, handing back the ID and reference data given at
 * construction.
 */
package bradavik.common.thread;

public class TMRunnable implements Runnable
{
    private int m_id;
    ITMDoRun m_runable;
    Object m_refData;

    public TMRunnable(int aID, ITMDoRun aRunable, Object aRefData)
    {
        m_id = aID;
        m_runable = aRunable;
        m_refData = aRefData;
    }

    public void run()
    {
        // A null callback makes run do nothing.
        if (m_runable != null)
        {
            m_runable.doRun(m_id, m_refData);
        }
    }
}
