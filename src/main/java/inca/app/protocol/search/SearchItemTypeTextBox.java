/*
 * Reads and writes a text-input search item. After the base SearchItem fields come an alphanumeric
 * flag, a tip, a hint, a style byte and two counted lists of SearchMenuAction entries, one for the
 * initial pop-up menu and one for after typing. Actions come from SearchMenuAction.newInstance, so
 * equal actions may be one shared object across items. The read order in the protected constructor
 * and the write order must stay identical.
 */
package inca.app.protocol.search;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class SearchItemTypeTextBox extends SearchItem
{
    public final boolean m_AlphaNumeric;
    public final String m_Tip;
    public String m_Hint;
    public byte m_textBoxStyle;
    public final Vector m_InitialPopUpMenuActions;
    public final Vector m_AfterTypingMenuActions;
    public static byte  TEXTBOX_TYPE_HOUSE_NUMBER = 0;
    public static byte TEXTBOX_TYPE_TEXTFIELD = 1;

    public SearchItemTypeTextBox(DataInputStream din) throws IOException
    {
        this((byte) 2,din);
    }

    /**
     * Protected so a subclass can reuse this layout under its own type byte; the public
     * constructor passes 2.
     */
    protected SearchItemTypeTextBox(byte type, DataInputStream din) throws IOException
    {
        super(type,din);
        m_AlphaNumeric = din.readBoolean();
        m_Tip = din.readUTF();
        m_Hint = din.readUTF();
        m_textBoxStyle = din.readByte();

        int initialPopUpMenuActionCount = din.readInt();
        // Unlike the other readers here, a negative count is not rejected; zero or below leaves
        // the list null instead of empty.
        if (initialPopUpMenuActionCount > 0)
        {
            m_InitialPopUpMenuActions = new Vector();
            for (int i = 0; i < initialPopUpMenuActionCount; i++)
            {
                m_InitialPopUpMenuActions.addElement(SearchMenuAction.newInstance(din));
            }
        }
        else
        {
            m_InitialPopUpMenuActions = null;
        }

        int afterTypingMenuActionCount = din.readInt();
        if (afterTypingMenuActionCount > 0)
        {
            m_AfterTypingMenuActions = new Vector();
            for (int i = 0; i < afterTypingMenuActionCount; i++)
            {
                m_AfterTypingMenuActions.addElement(SearchMenuAction.newInstance(din));
            }
        }
        else
        {
            m_AfterTypingMenuActions = null;
        }
    }

    public void write(DataOutputStream dout) throws IOException
    {
        super.write(dout);

        dout.writeBoolean(m_AlphaNumeric);
        dout.writeUTF(m_Tip);
        dout.writeUTF(m_Hint);
        dout.writeByte(m_textBoxStyle);

        // A null list is written as count 0, which the reader turns back into null, so a null list
        // survives the round trip.
        if (m_InitialPopUpMenuActions != null)
        {
            dout.writeInt(m_InitialPopUpMenuActions.size());
            for (int i = 0; i < m_InitialPopUpMenuActions.size(); i++)
            {
                SearchMenuAction action = (SearchMenuAction)m_InitialPopUpMenuActions.elementAt(i);
                action.write(dout);
            }
        }
        else
        {
            dout.writeInt(0);
        }

        if (m_AfterTypingMenuActions != null)
        {
            dout.writeInt(m_AfterTypingMenuActions.size());
            for (int i = 0; i < m_AfterTypingMenuActions.size(); i++)
            {
                SearchMenuAction action = (SearchMenuAction)m_AfterTypingMenuActions.elementAt(i);
                action.write(dout);
            }
        }
        else
        {
            dout.writeInt(0);
        }
    }

    public String getDescription()
    {
        return "";
    }
}
