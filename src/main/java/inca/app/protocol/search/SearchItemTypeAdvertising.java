/*
 * A search item whose payload after the common fields is an AdvertiseData record; its description
 * is that record's intro text.
 */
package inca.app.protocol.search;

import inca.engines.advertise.AdvertiseData;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class SearchItemTypeAdvertising extends SearchItem 
{
	/**
	 * This initializer runs after the base constructor has read the common fields, so the object
	 * exists before read fills it.
	 */
	public AdvertiseData m_advertiseData= new AdvertiseData();
	
	
	public SearchItemTypeAdvertising(DataInputStream din) throws IOException
	{
		super((byte) 10, din);
		
		m_advertiseData.read(din);
	}
	
	public String getDescription() 
	{
		return m_advertiseData.m_introText;
	}
	
	public void write(DataOutputStream dout) throws IOException
	{
		super.write(dout);
		m_advertiseData.write(dout);
	}
}
