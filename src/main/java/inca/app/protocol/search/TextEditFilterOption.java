/*
 * A filter option for a text-edit field, holding a type, an id, a title, a value and a mandatory
 * flag. construct reads an int type code and hands the rest of the stream to the matching
 * subclass: 0 numeric, 1 string, 2 checkbox. Any other code returns null without reading further.
 * write puts the type code first, so its output can be read back by construct.
 */
package inca.app.protocol.search;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class TextEditFilterOption 
{

  public int m_Type;
  public String m_Id;
  public String m_Title;
  public String m_Value;
  public boolean m_Mandatory;
  
  public TextEditFilterOption(int type, String id, String title, String value, boolean mandatory)
  {
    m_Type = type;
    m_Id = id;
    m_Title = title;
    m_Value = value;
    m_Mandatory = mandatory;
  }
  
  /**
   * The type comes from the subclass because construct has already read it from the stream.
   */
  protected TextEditFilterOption(int type, DataInputStream din) throws IOException
  {
    m_Type = type;
    m_Id = din.readUTF();
    m_Title = din.readUTF();
    m_Value = din.readUTF();
    m_Mandatory = din.readBoolean();
  }
  
  public static TextEditFilterOption construct(DataInputStream din) throws IOException
  {
    int type = din.readInt();
    TextEditFilterOption teo = null;
    switch (type)
    {
      case 0:
        teo = new TextEditFilterOptionNumeric(din);
        break;
      case 1:
        teo = new TextEditFilterOptionString(din);
        break;
      case 2:
        teo = new TextEditFilterOptionCheckBox(din);
        break;
    }
    return teo;
  }

  public void write(DataOutputStream dout) throws IOException
  {
    dout.writeInt(m_Type);
    dout.writeUTF(m_Id);
    dout.writeUTF(m_Title);
    dout.writeUTF(m_Value);
    dout.writeBoolean(m_Mandatory);
  }

}
