/*
 * Checkbox filter option with type code 2; it reads and writes only the base fields.
 */
package inca.app.protocol.search;

import java.io.DataInputStream;
import java.io.IOException;

public class TextEditFilterOptionCheckBox extends TextEditFilterOption 
{

  public TextEditFilterOptionCheckBox(DataInputStream din) throws IOException 
  {
    super(2, din);
  }

}
