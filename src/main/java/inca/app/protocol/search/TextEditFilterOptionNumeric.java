/*
 * Numeric filter option with type code 0 that adds minimum and maximum ints after the base fields,
 * reading and writing them in the same order.
 */
package inca.app.protocol.search;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class TextEditFilterOptionNumeric extends TextEditFilterOption 
{
  
  public int m_MinValue;
  public int m_MaxValue;
  
  public TextEditFilterOptionNumeric(DataInputStream din) throws IOException
  {
    super(0, din);
    m_MinValue = din.readInt();
    m_MaxValue = din.readInt();
  }

  @Override
  public void write(DataOutputStream dout) throws IOException
  {
    super.write(dout);
    dout.writeInt(m_MinValue);
    dout.writeInt(m_MaxValue);
  }

}
