/*
 * Reads a share subject and message at init and, when executed, passes them with the widget
 * description to the app's system share action.
 */
package widgets;

import java.util.Hashtable;

public class ShareWidget extends BaseWidget
{
    protected String m_subject;

    protected String m_message;

    public boolean init(Object app, Hashtable properties)
    {
        boolean success = false;

        // Succeeds only when the base init does; a missing SUBJECT or MESSAGE stays null.
        if (super.init(app, properties))
        {
            m_subject = (String)properties.get("SUBJECT");
            m_message = (String)properties.get("MESSAGE");
            success = true;
        }

        return success;
    }

    public boolean execute()
    {
        m_app.m_sysServices.shareTextAction(this.getDescription(), m_subject, m_message);

        return false;
    }
}
