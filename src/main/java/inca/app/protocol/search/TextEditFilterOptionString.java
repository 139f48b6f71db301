/*
 * String filter option with type code 1 and no fields beyond the base ones.
 */
package inca.app.protocol.search;

import java.io.DataInputStream;
import java.io.IOException;

public class TextEditFilterOptionString extends TextEditFilterOption 
{
  public TextEditFilterOptionString(DataInputStream din) throws IOException
  {
    super(1, din);
  }
}
