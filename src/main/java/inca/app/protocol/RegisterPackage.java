/*
 * A purchasable package that can be read from a DataInputStream or built locally as a navigation
 * or voice package. It defines the sort order used by the sort utilities. The fields read by read
 * must arrive in exactly the order of the reads.
 */
package inca.app.protocol;

import bradavik.common.sort.IComparable;

import inca.app.storage.AppSettings;

import java.io.DataInputStream;
import java.io.IOException;

public class RegisterPackage implements IComparable
{
	public int m_ID;
	public String m_billingID;
	public int m_type;
	public String m_name;
	public String m_price;
	public String m_details;
	public boolean m_isChecked;
	public boolean m_isEditable;
	public boolean m_isRecurrent;
	public boolean m_isVisible;
	public boolean m_isValidateNeeded;
	public long m_timeTillExpiration;
	public String m_nameId;
	public String m_language;
	
	public RegisterPackage()
	{
	}	
	
	public void read(DataInputStream dis) throws IOException
	{
		m_ID = dis.readInt();
		m_billingID = dis.readUTF();
		m_name = dis.readUTF();
		m_price = dis.readUTF();
		m_details = dis.readUTF();
		// The flags come from one int bitmask; for example, 0x05 sets checked and recurrent and
		// clears the rest.
		int packageParams = dis.readInt();
		m_isChecked = (packageParams & 0x01) == 0x01;
		m_isEditable = (packageParams & 0x02) == 0x02;
		m_isRecurrent = (packageParams & 0x04) == 0x04;
		m_isVisible = (packageParams & 0x08) == 0x08;
		m_isValidateNeeded = (packageParams & 0x10) == 0x10;
		m_timeTillExpiration = dis.readLong();
		m_type = dis.readInt();
		m_nameId = dis.readUTF();
		m_language = dis.readUTF();
	}

	@Override
	public int tmCompareTo(IComparable object)
	{
		// A null or foreign object ranks this package after it.
		if (object==null || !(object instanceof RegisterPackage))
			return 1;
		
		RegisterPackage otherPack = (RegisterPackage)object;
		// A null nameId sorts first; if both are null this returns -1 from either side, so their
		// order depends on which one is compared.
		if (m_nameId==null)
			return -1;
		else if (otherPack.m_nameId==null)
			return 1;
		else {
			// between two voices the current voice comes first, then the one with an empty id
			if (m_type==2 && otherPack.m_type==2) {
				// Between two type-2 packages, the one matching the current voice theme comes
				// first, then one with an empty id; otherwise names decide. A null m_name throws
				// here.
				if (AppSettings.getCrtVoiceTheme().equals(m_nameId)) {
					return -1;
				}
				else if (AppSettings.getCrtVoiceTheme().equals(otherPack.m_nameId)) {
					return 1;
				}
				else if ("".equals(m_nameId)) {
					return -1;
				}
				else if ("".equals(otherPack.m_nameId)) {
					return  1;
				}	
			}	
			
			return m_name.compareTo(otherPack.m_name);
		}	
		
	}
	
	
	// fills this navigation package from the given values
	public void buildNavigationPackage(int id, String name, String price, String details, boolean checked) {
		m_ID = id;
		m_billingID = "";
		m_type = 1;
		m_name = name;
		m_price = price;
		m_details = details;
		m_isChecked = checked;
		m_isEditable = true;
		m_isRecurrent = true;
		m_isVisible = true;
		m_isValidateNeeded = false;
		m_timeTillExpiration = 200000000L;
	}
	
	// fills this voice package from the given values
	public void buildVoicePackage(int id, String name, String nameId, String price, String details, boolean checked) {
		m_ID = id;
		m_billingID = "";
		m_type = 2;
		m_name = name;
		m_nameId = nameId;
		m_price = price;
		m_details = details;
		m_isChecked = checked;
		m_isEditable = true;
		m_isRecurrent = true;
		m_isVisible = true;
		m_isValidateNeeded = false;
		m_timeTillExpiration = 200000000L;
	}
	
	
}
