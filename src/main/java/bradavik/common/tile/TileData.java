package bradavik.common.tile;

import bradavik.common.AppConstants;
import bradavik.common.app.IAppServices;
import bradavik.common.location.Location;
import bradavik.common.map.AMapObject;
import bradavik.common.util.GeomUtils;
import bradavik.common.util.IntToObjMap;

import com.sun.lwuit.Graphics;
import com.sun.lwuit.Image;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * A cached map tile: its images (base map, route, traffic polylines), its map objects, its
 * generic layers and the state of its requests (a TileMask over the layer bits: 1 base map image,
 * 2 traffic polylines image, 0x10000 POIs, 0x20000 traffic events). Tile (x, y, zoom) is the
 * square of side AppConstants.TILE_SZ_PIX << zoom mixels whose top left corner is x and y times
 * that side; its images are TILE_SZ_PIX pixels square.
 *
 * Byte form (DataOutputStream; UTF is writeUTF):
 * - request, per tile of the tile request (type 18, after int n tiles):
 *   int x | int y | short zoom | int layerMask (the layers asked for) | int mapScreenType |
 *   int n | n x (int genericLayerId | int subtypeMask)
 * - reply chunk 30: int n tiles | n x (int version 2 | int x | int y | short zoom | body)
 *   body: UTF countryCode ("" none) | int regionCode | int dataSetVersion |
 *         int n | n x (int layerMask (1 or 2) | int length | length bytes of a PNG image)
 *   An image layer asked for and not in the body is received empty (no map there).
 *   POIs (0x10000), traffic events (0x20000) and generic layers come in their own chunks
 *   (7, 17, 51); a layer asked for stays missing until its chunk came, with 0 objects or more.
 * - storage: int version 2 | int x | int y | short zoom | body with the base image only |
 *   int poiCount (-1 POIs not received) | poiCount x MapObjectLocation (byte 110 | Location)
 */
public class TileData extends TileID {

	public static final byte IMAGE_STATE_NULL = 0;
	public static final byte IMAGE_STATE_EMPTY = 1;
	public static final byte IMAGE_STATE_FULL = 2;

	private static final int IMAGE_LAYERS_MASK = 3; // the layers the server draws: base map and traffic polylines
	private static final int POI_MASK = 0x10000;

	/** The generic layer ids, in the order of m_genericLayers */
	public static int[] LAYER_IDS = new int[0];
	public static Image m_backGroundImg = null;

	/** The objects of one generic layer on this tile */
	public static class GenericLayerData {
		public int m_id;
		/** 0 to request, 2 pending, 3 sent, 4 received */
		public int m_state = 0;
		public int m_lastUpdate = 0;
		public MapObjectLocation[] m_locations = null;
	}

	/** Top left corner of the tile */
	public long m_xyMixels;
	/** Indexed as TileImageData.getIndexFromMask gives */
	public Image[] m_imageArray = new Image[4];
	public byte[][] m_imageDataArray = new byte[4][];
	public byte[] m_isImage = new byte[4];
	/**
	 * Map objects by AMapObject.getIndexFromType: 0 POIs, 1 traffic events, 2 saved places,
	 * 3 recent places, 4 received places, 5 destination, 6 origin.
	 */
	public AMapObject[][] m_mapObjectsTable = new AMapObject[7][];
	public GenericLayerData[] m_genericLayers;

	public boolean m_hasDataChanged = true;
	public boolean m_hasBeenDisplayed = false;
	public boolean m_takenFromStorage = false;
	public int m_timeStamp = 0;
	public int m_trafficMillis = 0;
	public int m_advertisedPOIMinutesTimestamp = 0;
	public int m_locRepVersion = -1;
	public int m_poiListSize = 0;
	public int m_trafficListSize = 0;
	public int m_dataSetVersion = 0;
	public int m_regionCode = 0;
	/** 7 undefined */
	public byte m_trafficStatus = 7;
	public char[] m_countryCode = null;

	private TileMask m_mask = new TileMask();
	private int[] m_neededGenericLayers = null;
	private int m_mapScreenTypeAudit = 0;

	public TileData(TileID id, int neededMask, int[] neededGenericLayers) {
		this(id.m_idX, id.m_idY, id.m_idZoomLevel, neededMask, neededGenericLayers);
	}

	public TileData(int x, int y, short zoom, int neededMask, int[] neededGenericLayers) {
		super(x, y, zoom);
		int tileMixels = AppConstants.TILE_SZ_PIX << zoom;
		m_xyMixels = GeomUtils.GeoPair_setMixels(x * tileMixels, y * tileMixels);
		m_genericLayers = new GenericLayerData[LAYER_IDS.length];
		for (int i = 0; i < m_genericLayers.length; i++) {
			m_genericLayers[i] = new GenericLayerData();
			m_genericLayers[i].m_id = LAYER_IDS[i];
		}
		setNeeded(neededMask, neededGenericLayers);
	}

	public static void initStatic(int[] layerIds) {
		LAYER_IDS = layerIds;
	}

	public static void setTileBackgroundImage(Image img) {
		m_backGroundImg = img;
	}

	//---------------------------------------------------------------
	// request state
	//---------------------------------------------------------------

	public void setNeeded(int mask, int[] genericLayers) {
		m_mask.update(0, mask);
		m_neededGenericLayers = genericLayers;
	}

	public void setMapScreenTypeAudit(int mapScreenType) {
		m_mapScreenTypeAudit = mapScreenType;
	}

	public void updateTileMask(int action, int mask) {
		m_mask.update(action, mask);
	}

	public void updateRequest() {
		m_mask.updateRequest();
	}

	public boolean shouldRequest() {
		return m_mask.getRequestMask() != 0 || hasGenericLayerInState(0);
	}

	/** The tile is queued for the next request */
	public void setDataPending() {
		m_mask.update(2, m_mask.getRequestMask());
		setGenericLayersState(0, 2);
	}

	public void sendingFailed() {
		m_mask.sendingFailed();
		setGenericLayersState(2, 0);
		setGenericLayersState(3, 0);
	}

	/** The tile was taken out of the queue before it was sent */
	public void cancelTileRequirements() {
		m_mask.update(5, m_mask.getRequestMask() | m_mask.getPendingMask());
		setGenericLayersState(2, 0);
	}

	/** Nothing is to come for this tile (it lies out of the map) */
	public void tileReceived() {
		m_mask.update(4, m_mask.m_neededData);
		m_mask.update(6, 0);
		for (int i = 0; i < m_genericLayers.length; i++)
			m_genericLayers[i].m_state = 4;
		for (int i = 0; i < m_isImage.length; i++) {
			if (m_isImage[i] == IMAGE_STATE_NULL && i != 1)
				m_isImage[i] = IMAGE_STATE_EMPTY;
		}
	}

	public boolean isTileCancelled() {
		return m_mask.isTileCancelled();
	}

	public boolean isDataMissing() {
		return m_mask.isDataMissing();
	}

	public boolean isDataMissingForStorage() {
		return m_mask.isDataMissingForStorage();
	}

	private boolean isGenericLayerNeeded(int layerId) {
		if (m_neededGenericLayers != null) {
			for (int i = 0; i < m_neededGenericLayers.length; i++) {
				if (m_neededGenericLayers[i] == layerId)
					return true;
			}
		}
		return false;
	}

	private boolean hasGenericLayerInState(int state) {
		for (int i = 0; i < m_genericLayers.length; i++) {
			if (m_genericLayers[i].m_state == state && isGenericLayerNeeded(m_genericLayers[i].m_id))
				return true;
		}
		return false;
	}

	private void setGenericLayersState(int fromState, int toState) {
		for (int i = 0; i < m_genericLayers.length; i++) {
			if (m_genericLayers[i].m_state == fromState && isGenericLayerNeeded(m_genericLayers[i].m_id))
				m_genericLayers[i].m_state = toState;
		}
	}

	//---------------------------------------------------------------
	// paint data
	//---------------------------------------------------------------

	/**
	 * Makes images of the image data not made yet.
	 * @return true if the tile has its map image
	 */
	public boolean makeTileImages() {
		for (int i = 0; i < m_imageArray.length; i++) {
			byte[] data = m_imageDataArray[i];
			if (data != null && m_imageArray[i] == null && m_isImage[i] == IMAGE_STATE_NULL) {
				m_imageArray[i] = Image.createImage(data, 0, data.length);
				m_isImage[i] = m_imageArray[i] != null ? IMAGE_STATE_FULL : IMAGE_STATE_EMPTY;
			}
		}
		return m_imageArray[0] != null;
	}

	/**
	 * Draws one image layer at the tile's place; a base layer without image gets the background
	 * when asked to.
	 * @return false when the base map is not there yet
	 */
	public boolean draw(int idx, Graphics gr, long topLeftXY, boolean paintBgIfNoTile) {
		makeTileImages();
		long xyp = GeomUtils.mixelToPixel(GeomUtils.GeoPair_getXOrLon(m_xyMixels),
				GeomUtils.GeoPair_getYOrLat(m_xyMixels), m_idZoomLevel, topLeftXY);
		int x = GeomUtils.GeoPair_getXOrLon(xyp);
		int y = GeomUtils.GeoPair_getYOrLat(xyp);
		if (m_imageArray[idx] != null) {
			gr.drawImage(m_imageArray[idx], x, y);
			return true;
		}
		if (idx != 0)
			return true;
		if (paintBgIfNoTile && m_backGroundImg != null && m_backGroundImg.getWidth() > 0 && m_backGroundImg.getHeight() > 0) {
			int clipX = gr.getClipX(), clipY = gr.getClipY(), clipW = gr.getClipWidth(), clipH = gr.getClipHeight();
			gr.clipRect(x, y, AppConstants.TILE_SZ_PIX, AppConstants.TILE_SZ_PIX);
			for (int j = 0; j < AppConstants.TILE_SZ_PIX; j += m_backGroundImg.getHeight()) {
				for (int i = 0; i < AppConstants.TILE_SZ_PIX; i += m_backGroundImg.getWidth()) {
					gr.drawImage(m_backGroundImg, x + i, y + j);
				}
			}
			gr.setClip(clipX, clipY, clipW, clipH);
		}
		return m_isImage[0] == IMAGE_STATE_EMPTY;
	}

	/** @return whether the tile changed since the last call */
	public boolean repaintNeeded() {
		boolean changed = m_hasDataChanged;
		m_hasDataChanged = false;
		return changed;
	}

	public boolean hasDataChanged() {
		return m_hasDataChanged;
	}

	public void resetImage(int idx, boolean alsoData) {
		m_imageArray[idx] = null;
		if (alsoData || m_imageDataArray[idx] != null)
			m_isImage[idx] = IMAGE_STATE_NULL; // an empty image without data stays empty: nothing to make it from
		if (alsoData)
			m_imageDataArray[idx] = null;
	}

	/**
	 * Drops the images made for painting; they are made again from their data. With alsoObjects
	 * the map objects go too, and are requested again.
	 */
	public void resetPaintData(boolean alsoObjects) {
		for (int i = 0; i < m_imageArray.length; i++)
			resetImage(i, i == 1);
		if (alsoObjects) {
			resetAdvertisedPOIData();
			resetTrafficEvents();
			m_locRepVersion = -1;
		}
	}

	/** Drops all data of the tile and its request state */
	public void reset() {
		for (int i = 0; i < m_imageArray.length; i++)
			resetImage(i, true);
		m_mapObjectsTable = new AMapObject[7][];
		for (int i = 0; i < m_genericLayers.length; i++) {
			m_genericLayers[i].m_state = 0;
			m_genericLayers[i].m_lastUpdate = 0;
			m_genericLayers[i].m_locations = null;
		}
		m_mask = new TileMask();
		m_poiListSize = 0;
		m_trafficListSize = 0;
		m_trafficStatus = 7;
		m_locRepVersion = -1;
		m_hasBeenDisplayed = false;
		m_hasDataChanged = true;
	}

	public void resetTrafficEvents() {
		m_mapObjectsTable[1] = null;
		m_trafficListSize = 0;
		m_mask.update(5, 0x20000);
		m_hasDataChanged = true;
	}

	public void resetTrafficPolylines() {
		resetImage(2, true);
		m_mask.update(5, 2);
		m_hasDataChanged = true;
	}

	public void resetAdvertisedPOIData() {
		m_mapObjectsTable[0] = null;
		m_poiListSize = 0;
		m_mask.update(5, POI_MASK);
		m_hasDataChanged = true;
	}

	/**
	 * Takes the places of the location repository that lie on the tile: saved, recent and
	 * received places, the destination and the origin.
	 */
	public void updateLocalMapObjects(IAppServices appServices) {
		m_mapObjectsTable[2] = makeMapObjects(appServices.getRepLocalizedList((byte) 60, this), (byte) 112);
		m_mapObjectsTable[3] = makeMapObjects(appServices.getRepLocalizedList((byte) 62, this), (byte) 117);
		m_mapObjectsTable[4] = makeMapObjects(appServices.getRepLocalizedList((byte) 64, this), (byte) 114);
		m_mapObjectsTable[5] = makeMapObject(appServices.getRepLocation((byte) 80, this), (byte) 116);
		m_mapObjectsTable[6] = makeMapObject(appServices.getRepLocation((byte) 81, this), (byte) 115);
		m_locRepVersion = appServices.getLocRepInternalVersion();
		m_hasDataChanged = true;
	}

	private MapObjectLocation[] makeMapObjects(Vector locations, byte type) {
		if (locations == null || locations.size() == 0)
			return null;
		MapObjectLocation[] objects = new MapObjectLocation[locations.size()];
		for (int i = 0; i < objects.length; i++)
			objects[i] = new MapObjectLocation(type, (Location) locations.elementAt(i), this);
		return objects;
	}

	private MapObjectLocation[] makeMapObject(Location location, byte type) {
		return location == null ? null : new MapObjectLocation[] { new MapObjectLocation(type, location, this) };
	}

	public boolean containsPoint(long xyMixels) {
		int tileMixels = AppConstants.TILE_SZ_PIX << m_idZoomLevel;
		int dx = GeomUtils.GeoPair_getXOrLon(xyMixels) - GeomUtils.GeoPair_getXOrLon(m_xyMixels);
		int dy = GeomUtils.GeoPair_getYOrLat(xyMixels) - GeomUtils.GeoPair_getYOrLat(m_xyMixels);
		return dx >= 0 && dx < tileMixels && dy >= 0 && dy < tileMixels;
	}

	//---------------------------------------------------------------
	// byte form (see the top of the class)
	//---------------------------------------------------------------

	/**
	 * Writes the tile's request, or the tile for storage. Writing the request moves the layers
	 * to request to sent.
	 */
	public void writeBytes(DataOutputStream dout, boolean forStorage, IntToObjMap genericLayerState) throws IOException {
		if (forStorage)
			dout.writeInt(2);
		dout.writeInt(m_idX);
		dout.writeInt(m_idY);
		dout.writeShort(m_idZoomLevel);
		if (forStorage) {
			dout.writeUTF(m_countryCode == null ? "" : new String(m_countryCode));
			dout.writeInt(m_regionCode);
			dout.writeInt(m_dataSetVersion);
			byte[] image = m_imageDataArray[0];
			dout.writeInt(image == null ? 0 : 1);
			if (image != null) {
				dout.writeInt(1);
				dout.writeInt(image.length);
				dout.write(image);
			}
			AMapObject[] pois = m_mapObjectsTable[0];
			dout.writeInt((m_mask.m_availableData & POI_MASK) == 0 ? -1 : (pois == null ? 0 : pois.length));
			for (int i = 0; (m_mask.m_availableData & POI_MASK) != 0 && pois != null && i < pois.length; i++)
				((MapObjectLocation) pois[i]).write(dout);
		} else {
			int mask = m_mask.getRequestMask() | m_mask.getPendingMask();
			m_mask.update(2, mask);
			m_mask.update(3, mask);
			dout.writeInt(mask);
			dout.writeInt(m_mapScreenTypeAudit);
			setGenericLayersState(0, 2);
			int[] ids = new int[m_genericLayers.length];
			int[] subtypeMasks = new int[m_genericLayers.length];
			int count = 0;
			for (int i = 0; i < m_genericLayers.length; i++) {
				GenericLayerData layer = m_genericLayers[i];
				if (layer.m_state != 2 || !isGenericLayerNeeded(layer.m_id))
					continue;
				GenericMapLayerState state = genericLayerState == null ? null : (GenericMapLayerState) genericLayerState.get(layer.m_id);
				if (state != null && state.m_isActive) {
					ids[count] = layer.m_id;
					subtypeMasks[count++] = state.m_mask;
					layer.m_state = 3;
				} else {
					layer.m_state = 4; // switched off: nothing to show
				}
			}
			dout.writeInt(count);
			for (int i = 0; i < count; i++) {
				dout.writeInt(ids[i]);
				dout.writeInt(subtypeMasks[i]);
			}
		}
	}

	/**
	 * Reads the tile's body, after its header (version, x, y, zoom) was read.
	 */
	public void read(DataInputStream dis, boolean fromStorage) throws IOException {
		String countryCode = dis.readUTF();
		m_countryCode = countryCode.length() > 0 ? countryCode.toCharArray() : null;
		m_regionCode = dis.readInt();
		m_dataSetVersion = dis.readInt();
		int received = fromStorage ? 0 : (m_mask.m_sentData & IMAGE_LAYERS_MASK);
		int count = dis.readInt();
		for (int i = 0; i < count; i++) {
			int mask = dis.readInt();
			byte[] data = new byte[dis.readInt()];
			dis.readFully(data);
			int idx = TileImageData.getIndexFromMask(mask);
			if (idx >= 0) {
				resetImage(idx, true);
				m_imageDataArray[idx] = data;
				received |= mask;
			}
		}
		for (int mask = 1; mask <= 2; mask <<= 1) {
			int idx = TileImageData.getIndexFromMask(mask);
			if ((received & mask) != 0 && m_imageDataArray[idx] == null)
				m_isImage[idx] = IMAGE_STATE_EMPTY; // received: no image there
		}
		if (fromStorage) {
			int poiCount = dis.readInt();
			if (poiCount >= 0) {
				MapObjectLocation[] pois = new MapObjectLocation[poiCount];
				for (int i = 0; i < poiCount; i++)
					pois[i] = new MapObjectLocation(dis, this);
				m_mapObjectsTable[0] = poiCount > 0 ? pois : null;
				received |= POI_MASK;
			}
		}
		m_mask.update(4, received);
		m_hasDataChanged = true;
	}
}
