/*
 * Decodes the header that every component record starts with. It is a fixed block of version,
 * type, sub-type and two flags, then a byte count of tagged optional fields, one of which can
 * embed a style inline. ContainerNode reads each child with this class first and checks
 * m_componentType. It then moves the header into the matching subclass through
 * attachBasicComponentNodeFields, before that subclass reads the rest of its record.
 */
package bradavik.common.component;

import java.io.DataInputStream;
import java.io.IOException;

public class ComponentNode
{
	public int m_version = 1; // 4 bytes

	public int    m_componentType  = 2; // 4 bytes
	public int    m_componentSubType = Integer.MIN_VALUE; // 4 bytes
	public boolean m_isHeader      = false; // 1 byte

	public boolean m_isFocusable   = false;
	public boolean m_isFocusOnFirstComponent = false;

	public String m_componentId        = null;

	// These are optional
	public String m_constraints         = null;
	public int    m_align               = 100;
	public String m_dependsOnValue      = null; // component's ID to depend on
	public StyleNode m_styleNode        = null; // the style to apply
	public String m_styleId             = null;
	public String m_dependsOnCustomization  = null; // Indicates what customization CompNode depends on

	public Object m_generateComponent = null;

	public ComponentNode()
	{
	}
	
	public ComponentNode (DataInputStream dis) throws IOException 
	{
		read(dis);
	}

    /**
     * Copies only fields that read(dis) sets. m_isFocusable and
     * m_generateComponent are not copied, and m_styleNode is shared by reference.
     */
    public void attachBasicComponentNodeFields(ComponentNode compNode)
    {
    	m_version           = compNode.m_version;
    	m_componentType     = compNode.m_componentType;
    	m_componentSubType  = compNode.m_componentSubType;
    	m_isHeader          = compNode.m_isHeader;
    	m_isFocusOnFirstComponent = compNode.m_isFocusOnFirstComponent;
    	m_componentId       = compNode.m_componentId;
    	m_constraints       = compNode.m_constraints;
    	m_align             = compNode.m_align;
    	m_dependsOnValue    = compNode.m_dependsOnValue;
    	m_dependsOnCustomization = compNode.m_dependsOnCustomization;
    	m_styleNode         = compNode.m_styleNode;
    	m_styleId           = compNode.m_styleId;
    }

    /**
     * Ignores the flag and always reads the header. Subclasses override it to read their own
     * fields, and ContainerNode calls it with false on them once the header has been copied in.
     */
    public void read(DataInputStream dis, boolean readBaseComponentFields) throws IOException {
    	read(dis);
    }

	public void read(DataInputStream dis) throws IOException
	{
		m_version = dis.readInt();
		m_componentType = dis.readInt();
		m_componentSubType = dis.readInt();
		m_isHeader = dis.readBoolean();
		m_isFocusOnFirstComponent = dis.readBoolean();

		int i = 0;
		byte currentType;
		
		// The count is a signed byte, so a value above 127 arrives negative and the loop is
		// skipped. Tags may come in any order, a repeated tag keeps its last value, and tag 1 is
		// not accepted.
		int numOfFieldsToRead = dis.readByte();
		for (i = 0 ; i < numOfFieldsToRead ; i++)
		{
			currentType = dis.readByte();

			switch (currentType)
			{
			case 2:
				m_componentId = dis.readUTF();
				break;
			case 3:
				m_constraints = dis.readUTF();
				break;
			case 4:
				m_align = dis.readInt();
				break;
			case 5:
				m_dependsOnValue = dis.readUTF();
				break;
			case 6:
				// The style's bytes follow inline in the same stream, so StyleNode must consume
				// exactly its own record before the next tag is read here.
				m_styleNode = new StyleNode(dis);
				break;
			case 7:
				m_styleId = dis.readUTF();
				break;
			case 8:
				m_dependsOnCustomization = dis.readUTF();
				break;
			default:
				throw new IOException("Illegal field type of the component node: "+((int) currentType)+".");
			}		
		}
	}
}
