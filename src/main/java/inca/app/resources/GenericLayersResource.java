/*
 * Holds map layer definitions read from a binary stream, keyed by layer id, and answers lookups of
 * layers, their subtypes and subtype parameters. readResource fills m_mapLayers and passes the
 * layer ids, in file order, to TileData.initStatic. The getters all read that table, so
 * readResource must have run first; before that m_mapLayers is null. Files are fetched through the
 * shared IncaResourceManager under the resource name "layers".
 */
package inca.app.resources;

import bradavik.common.app.AResource;
import bradavik.common.tile.GenericMapLayer;
import bradavik.common.tile.GenericMapLayerSubtype;
import bradavik.common.tile.TileData;

import com.welrevia.dev.infra.app.IStoreManager;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

public class GenericLayersResource extends AResource
{
	/**
	 * Maps an Integer layer id to its GenericMapLayer; a later layer with the same id replaces the
	 * earlier one in the table.
	 */
	public Hashtable m_mapLayers;

	public GenericLayersResource(IStoreManager pStoreManager)
	{
		super(pStoreManager);
		m_resName  = "layers";
		m_fileName = "/layers.bin";
	}

	public GenericMapLayer[] getMapLayersAsArray()
	{
		// Order follows the Hashtable's enumeration, which need not match the order the layers
		// were read.
		GenericMapLayer ret[] = new GenericMapLayer[m_mapLayers.size()];
		Enumeration layers = m_mapLayers.elements();
		int index = 0;
		while (layers.hasMoreElements())
		{
			GenericMapLayer layer = (GenericMapLayer) layers.nextElement();
			ret[index] = layer;
			index++;
		}
		return ret;
	}

	public InputStream getFile(String fileName)
	{
		return IncaResourceManager.getInstance().getFileAsInputStream(m_resName,fileName);
	}
	
	public String getLayerSubtypeParam(int someLayerId, int someSubTypeId, String someKey)
	{
		// Stays null when the layer, the subtype or the key is missing.
		String ret=null;
		GenericMapLayer tempLayer = (GenericMapLayer) m_mapLayers.get(new Integer(someLayerId));
		if(tempLayer != null)
		{
			GenericMapLayerSubtype tempSubType = (GenericMapLayerSubtype) tempLayer.m_subTypes.get(someSubTypeId);
			if(tempSubType != null)
			{
				ret = (String) tempSubType.m_paramsHash.get(someKey);
			}
		}
		return ret;
	}

	public String getLayerSubtypeName(int someLayerId, int someSubTypeId)
	{
		String ret=null;
		GenericMapLayer tempLayer = (GenericMapLayer) m_mapLayers.get(new Integer(someLayerId));
		if(tempLayer != null)
		{
			GenericMapLayerSubtype tempSubType = (GenericMapLayerSubtype) tempLayer.m_subTypes.get(someSubTypeId);
			if(tempSubType != null)
			{
				ret = tempSubType.m_maskName;
			}
		}
		return ret;
	}

	protected void readResource(DataInputStream in) throws IOException
	{
		GenericMapLayer tempLayer;
		int numOfLayers = in.readInt();
		// Keeps ids in file order, including any duplicate ids the table collapses into one entry.
		int layerIds[] = new int[numOfLayers];

		m_mapLayers = new Hashtable();

		for(int i=0;i<numOfLayers;i++)
		{
			tempLayer = new GenericMapLayer();
			tempLayer.read(in);
			m_mapLayers.put(new Integer(tempLayer.m_id),tempLayer);
			layerIds[i]=tempLayer.m_id;
		}

		// Runs only after every layer has been read, so TileData receives the complete id list.
		TileData.initStatic(layerIds);
	}
	
	public int[] getLayerIds(int mapType)
	{
		// Holds the id of every layer in the table, in enumeration order rather than file order.
		int ret[] = new int[m_mapLayers.size()];
		Enumeration layers = m_mapLayers.elements();
		int index = 0;
		while (layers.hasMoreElements())
		{
			GenericMapLayer layer = (GenericMapLayer) layers.nextElement();
			ret[index] = layer.m_id;
			index++;
		}
		return ret;
	}

}
