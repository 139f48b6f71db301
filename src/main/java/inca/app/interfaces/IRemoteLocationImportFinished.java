package inca.app.interfaces;

/**
 * 
 * <p>Description: Interface used to let interested objects that remote locations import has finished</p>.
  * 
 */
public  interface IRemoteLocationImportFinished {

	/**
	 * Called once the remote locations import has finished.
	 */
	void remoteLocationImportFinished();
}
