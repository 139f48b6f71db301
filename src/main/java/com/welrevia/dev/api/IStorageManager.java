package com.welrevia.dev.api;

import bradavik.common.ISuperTileStoreManager;

import com.welrevia.dev.infra.app.IStoreManager;

/**
 * This interface represents the application storage manager services
 * and tools.
 */
public interface IStorageManager {
	/**
	 * This method returns the application store manager.
	 * @return the application store manager
	 */
	public IStoreManager getStoreManager();

	/**
	 * This method returns the application resource store manager.
	 * @return the application resource store manager
	 */
	public IStoreManager getResourceStoreManager();

	/**
	 * This method returns the super tiles store manager.
	 * @return the super tiles store manager
	 */
	public ISuperTileStoreManager getSuperTilesStoreManager();
}
