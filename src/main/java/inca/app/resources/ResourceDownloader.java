/*
 * Requests one resource and returns its file to a ResourceDownloadListener. downloadResources
 * builds a SyncRequest for a single SyncResource with one feature subcategory and sends it through
 * the application's network manager, with this object as the response listener. Only a response
 * with key 16 is parsed. The file name and payload it holds go to resourceDownloaded. A parse
 * failure or an error callback ends in resourceDownloadFailed, and a cancelled request ends in
 * resourceDownloadCanceled.
 */
package inca.app.resources;

import bradavik.common.AppConstants;
import bradavik.common.app.IResponseListener;
import bradavik.common.app.Request;

import inca.app.Polaris;
import inca.app.protocol.SyncRequest;
import inca.app.storage.AppSettings;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class ResourceDownloader implements IResponseListener
{
	private Polaris					m_app;
	private ResourceDownloadListener	m_resourceDownloadListener;

	public ResourceDownloader(Polaris application, ResourceDownloadListener resourceDownloadListener)
	{
		m_app = application;
		m_resourceDownloadListener = resourceDownloadListener;
	}

	public void downloadResources(String resourceName, String langCode, String featureName, String featureMD5)
	{
		SyncResource res = new SyncResource(resourceName);
		// The resource itself is sent with an empty MD5, so only the feature subcategory carries a
		// hash.
		res.setMD5("");
		res.addSubcategory(featureName, featureMD5);

		SyncRequest req = new SyncRequest(new SyncResource[] { res });
		req.m_runNetworkRequestFromEDT = true;
		req.m_project = AppSettings.s_projectName;
		req.m_language = langCode;
		req.m_appVersion = AppSettings.V_softwareVersion;
		// A missing Build-Device property is sent as an empty string, not null.
		req.m_device = m_app.getAppProperty("Build-Device") == null ? "" : m_app.getAppProperty("Build-Device");

		req.m_homeMCC = m_app.getAppServices().getCellData().m_homeMcc;
		req.m_homeMNC = m_app.getAppServices().getCellData().m_homeMnc;
		req.m_MCC = m_app.getAppServices().getCellData().m_mcc;
		req.m_MNC = m_app.getAppServices().getCellData().m_mnc;
		
		AppConstants.time("sending sync req", true);
		m_app.getNetworkManager().sendRequest(req, this, 50);
	}

	/**
	 * Reads the payload as: a UTF string (skipped), the UTF file name, one byte (skipped), a UTF
	 * string (skipped), an int size, and then that many bytes. Any bytes after the payload are
	 * ignored.
	 */
	private void parseSyncResponse(byte[] responseData)
	{
		try
		{
			DataInputStream dataIn = new DataInputStream(new ByteArrayInputStream(responseData));

			dataIn.readUTF();
			String fileName = dataIn.readUTF();
			dataIn.readByte();
			dataIn.readUTF();
			int dataSize = dataIn.readInt();
			// Checks the size against the bytes left before allocating. For example, a declared
			// size of 120 with 100 bytes remaining, or any negative size, becomes an IOException
			// and so resourceDownloadFailed.
			if (dataSize < 0 || dataSize > dataIn.available())
			{
				throw new IOException("invalid data size " + dataSize);
			}

			byte[] fileData = new byte[dataSize];
			dataIn.readFully(fileData);

			m_resourceDownloadListener.resourceDownloaded(fileName, fileData);
		}
		catch (IOException e)
		{
			m_resourceDownloadListener.resourceDownloadFailed();
		}

	}

	/**
	 * Every response key returns true. Keys other than 16 are ignored.
	 */
	@Override
	public boolean responseReceived(Request request, byte responseKey, byte[] responseData)
	{
		switch (responseKey)
		{
		case 16:
			parseSyncResponse(responseData);
			break;
		default:
			break;
		}

		return true;
	}

	@Override
	public void endOfResponse(Request request)
	{
	}

	@Override
	public void errorReceived(Request req, byte errorCode, String data)
	{
		// Failure is reported whatever the error code or data.
		m_resourceDownloadListener.resourceDownloadFailed();
	}

	@Override
	public void requestCancelled(Request req, boolean deviceLost)
	{
		// The deviceLost flag is not passed on.
		m_resourceDownloadListener.resourceDownloadCanceled();
	}
}
