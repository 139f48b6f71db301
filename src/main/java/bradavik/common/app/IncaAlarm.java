/*
 * Alarm node carrying an ID, a waiter, a timeout in milliseconds and package-private previous and
 * next links.
 */
package bradavik.common.app;

public class IncaAlarm
{
    IncaAlarm m_prev = null;
    IncaAlarm m_next = null;
    IAlarmWaiter m_waiter;

    protected boolean m_isArmed = false; //in the list, i.e. m_next != null

    protected long m_timeOut;
    public int m_millis;
    public int m_ID;

    public IncaAlarm(final int a_id)
    {
        m_ID = a_id;
    }

    public boolean isArmed() {return m_next != null;}
}
