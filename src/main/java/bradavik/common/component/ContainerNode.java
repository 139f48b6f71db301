/*
 * Decodes a container record and, recursively, its whole tree of children from one stream. After
 * the optional header come the layout, the touch flag and the child count. Each child is first
 * read as a plain ComponentNode header and then replaced by the subclass its type selects, which
 * reads only its own fields. Nested containers recurse through this same method, and the internal
 * named styles follow the children.
 */
package bradavik.common.component;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public class ContainerNode extends ComponentNode
{
	public Hashtable m_internalStylesMap = null;
	public boolean isTouchContainer = false;
	public Vector m_componentsList;
	public int    m_layout = 2;

	public ContainerNode()
	{
		super();
		m_componentsList = new Vector(1);
		m_componentType = 1;
	}

	public void read(DataInputStream dis) throws IOException {
		read(dis, true);
	}

    public void read(DataInputStream dis, boolean readBaseComponentFields) throws IOException
	{
    	try
    	{
	        if (readBaseComponentFields)
	        {
	        	// read component node fields
	        	super.read(dis);
	        }

	        m_layout = dis.readInt(); // read the layout
	        
	        isTouchContainer = dis.readBoolean();
	        
	    	// read children components
			int numOfChildren = dis.readInt();
			
			// With no children the method returns before reading the style count, so no style
			// section follows a zero child count, and any earlier list and style map are left as
			// they were.
			if (numOfChildren == 0) return;
			
			if (m_componentsList == null)
			{
				m_componentsList = new Vector();
			}
			
			int i;
			ComponentNode tmpComp = null;
			ComponentNode currentChild;
			// Children are appended, so a second read on the same instance adds to the existing
			// list.
			for (i=0 ; i<numOfChildren ; i++)
			{
				currentChild = new ComponentNode(dis);
				
				switch (currentChild.m_componentType)
				{
				// Type 7 carries no extra fields in the stream, so the bare header node is stored
				// as it is.
				case 7:
					// do not read
					tmpComp = currentChild;
					break;
				case 3:
					tmpComp = new ButtonComponentNode();
					tmpComp.attachBasicComponentNodeFields(currentChild);
					tmpComp.read(dis, false);
					break;
				case 4:
					tmpComp = new ImageComponentNode();
					tmpComp.attachBasicComponentNodeFields(currentChild);
					tmpComp.read(dis, false);
					break;
				case 5:
					tmpComp = new TextComponentNode();
					tmpComp.attachBasicComponentNodeFields(currentChild);
					tmpComp.read(dis, false);
					break;
				case 6:
					tmpComp = new LabelComponentNode();
					tmpComp.attachBasicComponentNodeFields(currentChild);
					tmpComp.read(dis, false);
					break;
				case 10:
					tmpComp = new CheckBoxComponentNode();
					tmpComp.attachBasicComponentNodeFields(currentChild);
					tmpComp.read(dis, false);
					break;
				case 1:
					tmpComp = new ContainerNode();
	    			tmpComp.attachBasicComponentNodeFields(currentChild);
	    			tmpComp.read(dis, false);
					break;
				case 8:
					tmpComp = new TextEditComponentNode();
					tmpComp.attachBasicComponentNodeFields(currentChild);
					tmpComp.read(dis, false);
					break;
				// Type 9 uses the button layout, and the copied header keeps type 9, which tells
				// it apart from type 3 buttons.
				case 9:
					tmpComp = new ButtonComponentNode();
					tmpComp.m_componentType = 9;
					tmpComp.attachBasicComponentNodeFields(currentChild);
					tmpComp.read(dis, false);
					break;
				default:
					throw new IOException("Illegal component type was found in component child: " + currentChild.m_componentType);
				}
				
				m_componentsList.addElement(tmpComp);
			}
			
			// Each entry is a UTF name followed by a full style record. A repeated name replaces
			// the earlier style.
			int numOfInternalStyles = dis.readInt();
			if (numOfInternalStyles > 0)
			{
				m_internalStylesMap = new Hashtable();
				
				StyleNode currentStyleNode;
				String    currentStyleName;
				for (i=0 ; i<numOfInternalStyles; i++)
				{
					currentStyleName = dis.readUTF();
					currentStyleNode = new StyleNode();
					currentStyleNode.read(dis);
					m_internalStylesMap.put(currentStyleName, currentStyleNode);
				}
			}
    	}
    	catch(IOException e)
    	{
    		// Each nested container level catches, prints and rethrows, so one failure deep in the
    		// tree prints one trace per enclosing level.
    		e.printStackTrace();
    		throw e;
    	}
	}

	public boolean isEmptyContainerNode()
	{
		return (m_componentsList == null || m_componentsList.size() == 0);
	}
}
