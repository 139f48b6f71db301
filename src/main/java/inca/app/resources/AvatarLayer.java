/*
 * Holds one avatar layer's name, title and a fixed number of sub-layers, each a display name and
 * an image name kept at the same index in two parallel arrays. Sub-layers are filled by index
 * through setSubLayerParams and read back either as the image name alone or as an image/name pair.
 */
package inca.app.resources;

public class AvatarLayer
{
   public String m_layerName;
   public String m_layersTitle;

   private int      m_layerSize = 0;
   private String[] m_subLayersName;
   private String[] m_subLayersImageName;

   public AvatarLayer(int numberOfSubLayer)
   {
      if (numberOfSubLayer>=0)
         m_layerSize = numberOfSubLayer;
      m_subLayersName      = new String[numberOfSubLayer];
      m_subLayersImageName = new String[numberOfSubLayer];
   }

   public int getLayerSize()
   {
      return m_layerSize;
   }

   public void setSubLayerParams(int index,String subLayerName, String subLayerImageName)
   {
      // An index outside the arrays is ignored silently, leaving that slot null.
      if (index>=0 && index<m_subLayersName.length)
      {
         m_subLayersName[     index] = subLayerName;
         m_subLayersImageName[index] = subLayerImageName;
      }
   }

   public String getSubLayerImageName(int index)
   {
      String ret = null;
      if (m_subLayersImageName != null && index>=0 && index<m_subLayersImageName.length)
         ret = m_subLayersImageName[index];
      return ret;
   }

   public String[] getSubLayerParams(int index)
   {
      String[] ret = null;
      if (m_subLayersImageName != null && index>=0 && index<m_subLayersImageName.length)
         ret = new String[] {m_subLayersImageName[index], m_subLayersName[index]};
      return ret;
   }


}
