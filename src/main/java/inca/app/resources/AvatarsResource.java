package inca.app.resources;

import bradavik.common.util.Images;
import bradavik.common.util.Logger;

import com.sun.lwuit.Image;
import com.welrevia.dev.infra.app.IStoreManager;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class AvatarsResource extends IndexedResource
{

   private AvatarLayer[]  m_avatarLayers;
   private int            m_nAvatarsType;


   protected AvatarsResource(IStoreManager storeManager)
   {
      super(storeManager, "avatars");
      m_fileName = "/avatars.bin";
   }

   protected void readResource(DataInputStream in) throws IOException
   {
      m_nAvatarsType = in.readInt();
      m_avatarLayers = new AvatarLayer[m_nAvatarsType];
      for (int i=0; i<m_avatarLayers.length; i++)
      {
         String layerName = in.readUTF();
         int nItems       = in.readInt();
         int nLevel       = in.readInt();
         String layerTitle= in.readUTF();
         // Each record is stored at its own level slot rather than in read order, so nLevel must
         // lie in 0 to count-1; a repeated level overwrites the earlier layer.
         m_avatarLayers[nLevel] = new AvatarLayer(nItems);
         m_avatarLayers[nLevel].m_layerName   = layerName;
         m_avatarLayers[nLevel].m_layersTitle = layerTitle;
         for (int j=0; j<nItems; j++)
         {
            String imageName = in.readUTF();
            String txtKey    = in.readUTF();
            // The file stores the image name before the text key, while setSubLayerParams takes
            // the name first, hence the swapped arguments.
            m_avatarLayers[nLevel].setSubLayerParams(j, txtKey, imageName);
         }
      }
   }

   public Image getImage(String layer, String fileName)
   {
      InputStream stream = getFile( "/i/community/" + layer + "/" +  fileName );
      Image image = null;
      if ( stream != null )
      {
         try
         {
            // A decode failure leaves image null; the stream is still closed below in either case.
            image = Image.createImageFromFileStream(stream);
            Images.scale( image );
         } catch (IOException e)
         {
         }
         try
         {
            stream.close();
         } catch (IOException e)
         {
         }
      }
      return image;
   }

   public Image getImageInLayer(int i, String fileName)
   {
      Image ret = null;
      // An index at or past the end yields null instead of a lookup.
      if (i < m_avatarLayers.length)
         ret = getImage(m_avatarLayers[i].m_layerName, fileName);
      return ret;
   }


   /**
    * Any exception while reading is logged, not thrown. The result is true only when the base load
    * succeeded and m_isLoaded is set.
    */
   public boolean load()
   {
      boolean loaded = true;
      // The base load runs first; its result is combined with this class's own file read in the
      // return value.
      boolean res = super.load();
      try
      {
         InputStream in = getFile(m_fileName);
         Logger.info("Loading " + m_fileName);
         if (in != null)
         {
            DataInputStream dataIn = new DataInputStream(in);
            try
            {
               readResource(dataIn);
            }
            finally
            {
               dataIn.close();
            }
            // Set only after the whole file was read and the stream closed; a read failure jumps
            // to the catch, which logs it and leaves this flag as it was.
            m_isLoaded = true;
         }
      }catch (Exception e)
      {
         Logger.info("Failed to load " + m_fileName + ": " + e);
      }
      // Since loaded is always true, this reduces to m_isLoaded && res.
      return m_isLoaded && res ? loaded : false;
   }

   public AvatarLayer getLayer(int index)
   {
      AvatarLayer ret = null;
      if (m_avatarLayers != null && index < m_avatarLayers.length)
         ret = m_avatarLayers[index];
      return ret;
   }

   public AvatarLayer[] getAvatarLayers()
   {
      return m_avatarLayers;
   }

   public String getAvatarLayerTitle(int index)
   {
      String ret = null;
      if (index < m_avatarLayers.length)
         ret = m_avatarLayers[index].m_layersTitle;

      return ret;
   }

   public int getNumberOfLayers()
   {
      // The count read from the file header, equal to the array length after a successful read.
      return m_nAvatarsType;
   }
}
