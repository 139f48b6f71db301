/*
 * Represents a filter item identified by a file name, with options held as TextEditFilterOption
 * entries. The stream form carries only the file name and the counted options after the base
 * fields. The title is never written; it is looked up from the file name on each read and on
 * copying. The copy constructor builds new option objects, so edits to the copy's options leave
 * the source unchanged.
 */
package inca.app.protocol.search;

import inca.app.resources.IncaResourceManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Represents category or filter item that has some option to fill
 * 
 */
public class SearchItemTypeTextEditFilter extends SearchItem
{
    public String m_Title;
    public String m_fileName;
    public Vector m_Options; 

    public SearchItemTypeTextEditFilter() {
        super((byte) 0);
        m_Title = "";
        m_fileName = "";
        m_Options = new Vector();
    }
    public SearchItemTypeTextEditFilter(SearchItemTypeTextEditFilter textEditFilter)
    {
      super(textEditFilter);
      m_fileName = textEditFilter.m_fileName;
      // The title is recomputed from the file name, not copied, so a title set through the field
      // or the six-argument constructor does not carry over.
      m_Title = IncaResourceManager.getInstance().getCTemplates().getFilterName(m_fileName);
      int count = textEditFilter.m_Options.size();
      m_Options = new Vector(count);
      for (int i = 0; i < count; i++)
      {
          TextEditFilterOption item = (TextEditFilterOption)textEditFilter.m_Options.elementAt(i);
          m_Options.addElement(new TextEditFilterOption(item.m_Type, item.m_Id, item.m_Title, item.m_Value, item.m_Mandatory) );
      }
    }

    public SearchItemTypeTextEditFilter(String fileName
            , String itemID
            , Vector options
            , String templateName
            , String title
            , byte type)
    {
        super(type,itemID);
        m_fileName = fileName;
        // The given vector is kept as is, so the caller and this item share the same options list.
        m_Options = options;
        m_TemplateName = templateName;
        m_Title = title;
    }


    public SearchItemTypeTextEditFilter(DataInputStream din) throws IOException
    {
        super((byte) 9, din);
        m_fileName = din.readUTF();
        m_Title = IncaResourceManager.getInstance().getCTemplates().getFilterName(m_fileName);
        int count = din.readInt();
        if (count < 0) {
            throw new IOException("invalid option count: " + count);
        }
        m_Options = new Vector();
        for (int i = 0; i < count; i++) {
            m_Options.addElement(TextEditFilterOption.construct(din));
        }
    }

    public String getDescription()
    {
        return m_Title;
    }


    public void write(DataOutputStream dout) throws IOException
    {
        super.write(dout);

        dout.writeUTF(m_fileName);

        dout.writeInt(m_Options.size());
        for (int i = 0; i < m_Options.size(); i++)
        {
            TextEditFilterOption item = (TextEditFilterOption)m_Options.elementAt(i);
            item.write(dout);
        }
    }
}
