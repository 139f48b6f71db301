/*
 * Builds the login request, type 8, which writes a long fixed-order record. The record holds the
 * identity strings, key/value id pairs, the action and activation key, package ids, TTS and extra
 * parameter pairs, display metrics, and a tail that depends on the version, followed by the
 * network codes. The version is static and shared, so every LoginRequest reports the value picked
 * by the most recent constructor. Login types 2 and 3 count as periodic and do not put the current
 * session id in the header.
 */
package inca.app.protocol;

import bradavik.common.AppConstants;
import bradavik.common.DeviceConst;
import bradavik.common.app.Request;
import bradavik.common.util.Params;
import bradavik.network.NetworkManager;

import java.io.DataOutputStream;
import java.io.IOException;

public class LoginRequest extends Request
{
	static public byte PROTOCOL_VERSION_NEW = (byte) 31;
	static public byte PROTOCOL_VERSION_OLD = (byte) 24;
	/**
	 * Set by each constructor from Params, so creating a new request changes getVersion for all
	 * existing ones.
	 */
	static public byte PROTOCOL_VERSION;
	
	/** Registration details */
	public String m_project;
	public String m_firstWritinglang;
	public String m_secondWritingLang;
	public String m_swVersion;
	public String m_device;
	public String m_deviceType;
	public String m_firmware;
	
	public short[] m_extraKeys;
	public String[] m_extraValues;
	public byte m_extraParamsNum;

	public String m_BBInstallationType = "";
	public byte m_disclaimerStatus;

	/** TTS assigned values */
	public byte m_TtsNumberOfParameters = 0;
	/**
	 * Fixed capacity of 10; only the first m_TtsNumberOfParameters entries are written, so that
	 * count must stay at or below 10.
	 */
	public byte m_TtsKeys[] = new byte[10];
	public String m_TtsValues[] = new String[10];

    private boolean m_isResponseReceivedForReq = false;
	
	/** ID management */
	public long m_rmsID;
	/**
	 * Fixed capacity of 9; m_numIDs must not exceed it.
	 */
	public byte m_idKeys[] = new byte[9];
	public String m_idValues[] = new String[9];
	public int m_numIDs = 0;

	public byte m_action = 0x01;
	public String m_activationKey = "";

	/** Map screen info */
	public int m_screenWidth;
	public int m_screenHeight;
	public int[] m_packagesIDs;
	public int m_vectorTilesRequestVersion;

	public byte m_purchaseTrigger = -1;
	public String m_purchaseInfo;

	public boolean m_initialLoginDone;
	public boolean m_isRelogin;

	public String m_swFullVersion;

	// 1 = one time, 2 = periodic short, 3 = periodic long
	public byte m_loginType;
	
	public String m_homeMCC;
	public String m_homeMNC;
	public String m_MCC;
	public String m_MNC;
	
	public LoginRequest()
	{
		m_isLoginRequired = false;
		m_screenWidth = 0;
		m_screenHeight = 0;
		m_initialLoginDone = false;
		m_isRelogin = false;

		if (Params.m_UseNewLoginProtocols) {
			PROTOCOL_VERSION = PROTOCOL_VERSION_NEW;
		} else {
			PROTOCOL_VERSION = PROTOCOL_VERSION_OLD;
		}

		m_loginType = 1;
		m_isResponseReceivedForReq = false;
		
		m_homeMCC = "";
		m_homeMNC = "";
		m_MCC = "";
		m_MNC = "";
	}

	@Override
	public byte getType()
	{
		return 0x08;
	}
	
	@Override
	public byte getVersion()
	{
		return PROTOCOL_VERSION;
	}
	
	@Override
	public boolean writeBytes(DataOutputStream dos) throws IOException
	{
		// write the request to the connection
		dos.writeLong(m_rmsID);
		// writeUTF throws on null, so these strings must be set before writing. Only the firmware,
		// purchase info and network codes are null-checked.
		dos.writeUTF(m_project);
		dos.writeUTF(m_firstWritinglang);
		dos.writeUTF(m_secondWritingLang);
		dos.writeUTF(m_swVersion);
		dos.writeUTF(m_device);
		dos.writeUTF(m_firmware == null ? "" : m_firmware);
		dos.writeUTF(m_deviceType);
		dos.writeUTF(m_BBInstallationType);
		
		// fixed bit mask (0x7FFFFF)
		dos.writeInt(8388607);

		dos.writeByte(m_numIDs);
		for (int i = 0; i < m_numIDs; i++)
		{
			dos.writeByte(m_idKeys[i]);
			dos.writeUTF(m_idValues[i]);
		}

		// With either version constant, 31 or 24, this test passes and the byte is written.
		if (PROTOCOL_VERSION > 21) {
			dos.writeByte(-1);
		}
		
		dos.writeByte(m_action);
		dos.writeUTF(m_activationKey);

		dos.writeByte(m_disclaimerStatus);
		
		if (m_packagesIDs != null) {
			int numOfPackages = m_packagesIDs.length;

			dos.writeInt(numOfPackages);
			for (int cnt = 0; cnt < numOfPackages; cnt ++) {
				dos.writeInt(m_packagesIDs[cnt]);
			}
		} else {
			dos.writeInt(0);
		}
		
		dos.writeByte(m_TtsNumberOfParameters);
		for (int i = 0; i < m_TtsNumberOfParameters; i++)
		{
			dos.writeByte(m_TtsKeys[i]);
			dos.writeUTF(m_TtsValues[i]);
		}

		// The count is a byte but is written as a short; each key is written as a short.
		dos.writeShort(m_extraParamsNum);
		for (int i = 0; i < m_extraParamsNum; i++)
		{
			dos.writeShort(m_extraKeys[i]);
			dos.writeUTF(m_extraValues[i]);
		}

		dos.writeByte(2);
		dos.writeByte(100);
		// The subdivision factor is sent as a power of two; for example, a factor of 2 writes 4.
		dos.writeByte(1 << AppConstants.TILE_SUB_DIV_FACTOR);
		dos.writeShort(DeviceConst.DPI_FACTOR);
		
		dos.writeInt(m_screenWidth);
		dos.writeInt(m_screenHeight);

		dos.writeBoolean(false);
		dos.writeUTF(m_swFullVersion);

		dos.writeUTF("touch");
		
		if (PROTOCOL_VERSION > 21) {
			dos.writeByte(m_purchaseTrigger);
			dos.writeUTF(m_purchaseInfo == null ? "" : m_purchaseInfo);
		}

		// Only the new version, 31, reaches this block. Version 24 skips the tile version, login
		// type and session id.
		if (PROTOCOL_VERSION >= 30) {
			dos.writeInt(m_vectorTilesRequestVersion);

			dos.writeByte(m_loginType);
			dos.writeUTF(NetworkManager.s_sessionID);
		}
		
		// Null codes are sent as empty strings, so a reader always finds four strings here.
		dos.writeUTF(m_homeMCC != null ? m_homeMCC : ""); // home MCC
		dos.writeUTF(m_homeMNC != null ? m_homeMNC : ""); // home MNC
		dos.writeUTF(m_MCC != null ? m_MCC : ""); // MCC
		dos.writeUTF(m_MNC != null ? m_MNC : ""); // MNC
		
		return true;
	}
	
	/**
	 * Types 2 and 3 are periodic; the default type 1 is a one-time login.
	 */
	public boolean isPeriodicType() {
        return (m_loginType == 3 ||
                m_loginType == 2);
    }

    @Override
    public boolean useCurrentSessionIdOnHeader() {
        // periodic logins don't use the current session id in the header
        return !isPeriodicType();
    }

    /**
     * Starts false; nothing in this class resets it once it has been set.
     */
    public void setResponseReceivedForReq() {
        m_isResponseReceivedForReq = true;
    }

    public boolean isResponseReceivedForThisReq() {
        return m_isResponseReceivedForReq;
    }
}
