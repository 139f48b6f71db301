/*
 * Shared Java side of the native map. Native code calls playSound, getResource, log and
 * sendTileRequest, and the network manager calls back through the IResponseListener methods for
 * tile requests. sendTileRequest wraps a native handle in a VectorTileRequest, and each callback
 * passes that handle back to native code. The error and cancel callbacks also store the handle
 * that native code returns, and those two are serialized on a private lock.
 */
package ogl.map;

import bradavik.common.app.AResource;
import bradavik.common.app.IResponseListener;
import bradavik.common.app.Request;
import bradavik.common.util.Logger;
import bradavik.network.NetworkManager;

import inca.app.Polaris;
import inca.app.resources.IncaResourceManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class OGLMapBase implements IResponseListener
{
	protected boolean m_initialized;
	
	// Referenced only so the methods called from native code are kept
	protected void keepInvokedMethods()
	{
		boolean dummy = false;
		if (dummy)
		{
			playSound(0);
			sendTileRequest(0, null, null);
			getResource(0, null);
			getRawtexture(null);
			log(0, "");
		}
	}
	
	public boolean initialized()
	{
		return m_initialized;
	}

	public int getTilesRequestVersion()
	{
		// A throwaway request is built only to read its fixed version number.
		return (new VectorTileRequest()).getVersion(); 
	}

	public boolean playSound(int soundType)
	{
		// Shifts the native sound type by a fixed offset before playing, so type 0 plays app sound
		// 86.
		return Polaris.m_app.playSound(soundType + 86);
	}
	
	public Request sendTileRequest(long nativeRequestData, int[] lons, int[] lats)
	{
		VectorTileRequest request = new VectorTileRequest();
		request.m_nativeRequestData = nativeRequestData;
		request.m_tileLon = lons;
		request.m_tileLat = lats;

		// The request is returned to the caller, and this object receives its responses through
		// the callbacks below.
		NetworkManager.getInstance().sendRequest(request , this, 50);
		return request;
	}
	
	public byte[] getResource(int type, String name) 
	{
		byte[] data = null;
		AResource res = null;
		// Type 0 reads from the fonts and type 1 from the OGL resources; any other type returns
		// null.
		if (type == 0)
			res = IncaResourceManager.getInstance().getFonts();
		else if (type == 1)
			res = IncaResourceManager.getInstance().getOgl();
	
		if (res != null)
		{
			InputStream is = res.getFile(name);	
			if (is != null)
			{
				try 
				{
					byte[] buffer = new byte[4096];
					ByteArrayOutputStream baos;
					// available() only sets the buffer's starting size; the loop reads until end
					// of stream regardless.
					baos = new ByteArrayOutputStream(is.available());
					int len;
					while ((len = is.read(buffer)) != -1)
					{
						baos.write(buffer, 0, len);
					}
					// Appends one zero byte, so a 10-byte file yields 11 bytes ending in zero.
					baos.write(0);
					baos.flush();
					
					data = baos.toByteArray();
				}
				catch(IOException e)
				{
					// data is assigned only after the whole stream is read, so a read error
					// returns null rather than partial bytes.
					e.printStackTrace();
				}
				finally
				{
					try
					{
						is.close();
					}
					catch(IOException e)
					{
						e.printStackTrace();
					}
				}
			}
		}

		return data;
	}

	public abstract RawTextureData getRawtexture(String name);
	
	public void log(int level, String message)
	{
		// Levels 0 to 4 map to debug through fatal; any other level is dropped silently.
		switch (level)
		{
			case 0:
				Logger.debug(message);
				break;
			case 1:
				Logger.info(message);
				break;
			case 2:
				Logger.warn(message);
				break;
			case 3:
				Logger.error(message);
				break;
			case 4:
				Logger.fatal(message);
				break;
		}
	}

	protected native void tileResponseReceived(long nativeRequestData, byte flags, byte[] data);
	protected native long tileErrorReceived(long nativeRequestData, byte errorCode, String errorText);
	protected native long tileRequestCancelled(long nativeRequestData, boolean sendingCancelled);
	protected native void tileEndOfResponse(long nativeRequestData);

	@Override
	public boolean responseReceived(Request request, byte flags, byte[] data)
	{
		boolean result = false;
		// Only type 31, the type that sendTileRequest builds, is passed to native code; other
		// requests return false.
		if (request.getType() == 31)
		{
			result = true;
			tileResponseReceived(((VectorTileRequest)request).m_nativeRequestData, flags, data);
		}
		return result;
	}

	/**
	 * Serializes the error and cancel callbacks, which both rewrite m_nativeRequestData; the
	 * response and end callbacks don't take this lock.
	 */
	private Object m_networkCallbackSync = new Object();

	@Override
	public void errorReceived(Request request, byte errorCode, String errorText)
	{
		synchronized(m_networkCallbackSync)
		{
			if (request.getType() == 31)
			{
				// Native code returns a handle that replaces the stored one, so later callbacks
				// such as endOfResponse use it.
				long requestData = tileErrorReceived(((VectorTileRequest)request).m_nativeRequestData, errorCode, errorText);
				((VectorTileRequest)request).m_nativeRequestData = requestData;
			}
		}
	}

	@Override
	public void requestCancelled(Request request, boolean sendingCancelled)
	{
		synchronized(m_networkCallbackSync)
		{
			if (request.getType() == 31)
			{
				long requestData = tileRequestCancelled(((VectorTileRequest)request).m_nativeRequestData, sendingCancelled);
				((VectorTileRequest)request).m_nativeRequestData = requestData;
			}
		}
	}

	@Override
	public void endOfResponse(Request request)
	{
		if (request.getType() == 31)
		{
			tileEndOfResponse(((VectorTileRequest)request).m_nativeRequestData);
		}
	}
}
