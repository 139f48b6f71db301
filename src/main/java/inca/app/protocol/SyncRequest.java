/*
 * Serializes a sync request that lists resources with their MD5 values and optional subcategory
 * pairs, plus device and network identifiers. The constructor snapshots the resources by cloning
 * each one. writeBytes then writes the request type, four description strings, a constant int, the
 * resource entries and finally the home and current MCC/MNC values.
 */
package inca.app.protocol;

import bradavik.common.app.Request;

import inca.app.resources.SyncResource;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public class SyncRequest extends Request 
{
	public byte m_requestType  = 2;

	private SyncResource[] m_resources;
	
	public String m_project;
	public String m_language;
	public String m_appVersion;
	public String m_device;
	
	public String m_MCC;
	public String m_homeMCC;
	public String m_MNC;
	public String m_homeMNC;
	
	public SyncRequest(SyncResource[] resources, byte type) 
	{
		super();
		
		m_requestType = type;
		m_runNetworkRequestFromEDT = false;
		// Stores clones rather than the caller's objects, so later changes to the passed array do
		// not alter what is written.
		m_resources = new SyncResource[resources.length];
		
		for (int i = 0; i < resources.length; i++)
			m_resources[i] = (SyncResource) resources[i].clone();
		m_homeMCC = "";
		m_homeMNC = "";
		m_MCC = "";
		m_MNC = "";
	}
	
	public SyncRequest(SyncResource[] resources) {
		this(resources, (byte)2);
	}

	/**
	 * m_project, m_language, m_appVersion and m_device get no default here, and writeUTF throws
	 * NullPointerException on null, so they must be set before this call; the four MCC/MNC fields
	 * fall back to an empty string instead.
	 */
	public boolean writeBytes(DataOutputStream dos) throws IOException 
	{
		dos.writeByte(m_requestType);
		dos.writeUTF(m_project);
		dos.writeUTF(m_language);
		dos.writeUTF(m_appVersion);
		dos.writeUTF(m_device);
		
		dos.writeInt(0x007FFFFF);
			
		dos.writeShort(m_resources.length);
		for (int i = 0; i < m_resources.length; i++) 
		{ 
			dos.writeUTF(m_resources[i].getType());
			dos.writeUTF(m_resources[i].getMD5());
			// Only request type 2, the default, gets this extra zero short after the MD5.
			if (m_requestType == 2)
			{
				dos.writeShort(0);
			}
			Hashtable subCategories = m_resources[i].getSubcategories();
			if (subCategories != null) {
				dos.writeShort(subCategories.size());
				Enumeration subCategoriesKeys = subCategories.keys();
				while(subCategoriesKeys.hasMoreElements()) {
					String key = (String)subCategoriesKeys.nextElement();
					String value = (String) subCategories.get(key);
					dos.writeUTF(key);
					dos.writeUTF(value);
				}
			} else {
				// A null subcategory table is written the same as an empty one, as a zero count.
				dos.writeShort(0);
			}
		}
		dos.writeUTF("");
		dos.writeUTF(m_homeMCC  != null ? m_homeMCC : "");
		dos.writeUTF(m_homeMNC  != null ? m_homeMNC : "");
		dos.writeUTF(m_MCC  != null ? m_MCC : "");
		dos.writeUTF(m_MNC  != null ? m_MNC : "");
		return true;
		}
	
		public byte getType() {
			return 11;
		}
	
		public byte getVersion() {
			return 6;
		}
	
	

}
