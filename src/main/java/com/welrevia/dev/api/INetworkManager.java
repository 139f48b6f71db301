package com.welrevia.dev.api;

import com.welrevia.dev.infra.apn.IApnRecord;
import com.welrevia.dev.infra.cell.CellData;

/**
 * This interface represents the application network manager services
 * and tools.
 */
public interface INetworkManager {
	/**
	 * This method returns the current selected APN
	 * record for data usage.
	 * @return current selected APN record
	 */
	public IApnRecord getSelectedAPN();

	/**
	 * This method returns the signal strength
	 * of the current network.
	 * 
	 * @return signal strength 
	 */
	public int getSignalStrength();

	/**
	 * This method returns cell data about connected cell.
	 * 
	 * @return CellData object for current connected cell.
	 */
	public CellData getCellData();

	/**
	 * This method returns if the network is roaming now.
	 * @return true if the network is roaming
	 */
	public boolean isNetworkRoaming();

	/**
	 * This method returns the network's current state.
	 * 
	 * @return network state
	 */
	public byte getNetworkState();
}
