/*
 * Decodes a style record: an int version, then a byte count of tagged fields for transparency,
 * size, colors, margins, padding, an id string and a font name. A ComponentNode embeds one inline
 * under its tag 6, and ContainerNode reads named ones into its internal style map. Both rely on
 * read consuming exactly the style's bytes from the shared stream.
 */
package bradavik.common.component;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Most default values are set to the Integer.MIN_VALUE constant.
 */
public class StyleNode 
{
	public int m_version          = 1; // 4 bytes
	
	public byte m_transparency = -1;
	public int m_height = 0;
	public int m_width = 0;
	public int m_fgColor = Integer.MIN_VALUE;
	public int m_bgColor = Integer.MIN_VALUE;
	public int m_bgSelectionColor = Integer.MIN_VALUE;
	public int m_fgSelectionColor = Integer.MIN_VALUE;
	public int m_marginTop = Integer.MIN_VALUE;
	public int m_marginBottom = Integer.MIN_VALUE;
	public int m_marginLeft = Integer.MIN_VALUE;
	public int m_marginRight = Integer.MIN_VALUE;
	public int m_paddingTop = Integer.MIN_VALUE;
	public int m_paddingBottom = Integer.MIN_VALUE;
	public int m_paddingLeft = Integer.MIN_VALUE;
	public int m_paddingRight = Integer.MIN_VALUE;
	
	public String m_styleIdString = null;
	public String m_font = null;
	
	public StyleNode()
	{
		
	}
	
	public StyleNode(DataInputStream dis) throws IOException
	{
		read(dis);
	}
	
	public void read(DataInputStream dis) throws IOException
	{
		m_version = dis.readInt();
		
		int i = 0;
		byte currentType;
		// The count is a signed byte, so a value above 127 reads as negative and no fields are
		// read. Fields with no tag in the stream keep the defaults above, and a repeated tag keeps
		// its last value.
		int  numOfFieldsToRead = dis.readByte();
		
		for (i = 0 ; i < numOfFieldsToRead ; i++)
		{
			currentType = dis.readByte();
			
			// Accepted tags are 2 and 4 through 19. Tag 3 falls through to the default branch.
			switch (currentType)
			{
			case 2:
				m_transparency = dis.readByte();
				break;				
			case 4:
				m_height = dis.readInt();
				break;
			case 5:
				m_width = dis.readInt();
				break;
			case 6:
				m_fgColor = dis.readInt();
				break;
			case 7:
				m_bgColor = dis.readInt();
				break;
			case 8:
				m_bgSelectionColor = dis.readInt();
				break;
			case 9:
				m_fgSelectionColor = dis.readInt();
				break;
			case 10:
				m_marginTop = dis.readInt();
				break;
			case 11:
				m_marginBottom = dis.readInt();
				break;
			case 12:
				m_marginLeft = dis.readInt();
				break;
			case 13:
				m_marginRight = dis.readInt();
				break;
			case 14:
				m_paddingTop = dis.readInt();
				break;
			case 15:
				m_paddingBottom = dis.readInt();
				break;
			case 16:
				m_paddingLeft = dis.readInt();
				break;
			case 17:
				m_paddingRight = dis.readInt();
				break;
			case 18:
				m_styleIdString = dis.readUTF();
				break;
			case 19:
				m_font = dis.readUTF();
				break;
			// An unknown tag aborts the read, because the code cannot tell how many bytes its
			// value would take.
			default:
				throw new IOException("Illegal field type of the component node: "+((int) currentType)+".");
			}		
		}
	}
}
