/*
 * One traffic flow point: a distance to the destination with its severity, copied value by value.
 */
package bradavik.common.repository;

public class TrafficFlowData {
    public int m_startDistToDest;
    public byte m_severity;

    public void copyFrom(TrafficFlowData aSrc)
    {
        m_startDistToDest = aSrc.m_startDistToDest;
        m_severity = aSrc.m_severity;
    }

}
