/*
 * Declares the callback that receives an alarm ID and answers with a boolean.
 */
package bradavik.common.app;

public interface IAlarmWaiter
{
    public boolean doAlarm(int alarmID);

}
