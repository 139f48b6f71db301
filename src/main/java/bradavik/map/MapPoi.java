/*
 * Adds four integer pixel fields and an int array bitmap to VPoi.
 */
package bradavik.map;

import bradavik.common.repository.VPoi;

public class MapPoi extends VPoi 
{
	int m_xPix, m_yPix, m_hPix, m_wPix;
	int []m_bitmap;
}
