/*
 * Pairs a mask with an active flag, both set at construction.
 */
package bradavik.common.tile;

public class GenericMapLayerState 
{
	public int m_mask;
	public boolean m_isActive;
	
	public GenericMapLayerState (int mask, boolean isActive)
	{
		m_mask = mask;
		m_isActive = isActive;
	}
}
