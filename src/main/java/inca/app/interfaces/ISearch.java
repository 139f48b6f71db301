package inca.app.interfaces;

import bradavik.common.location.Location;

/**
 * 
 * <p>Description: Interface used to let interested object about the end of the search flow</p>
 *
 */
public interface ISearch {

	/**
	 * establishedLocation is the location the search flow ended on.
	 */
	public void SearchFlowFinished(Location establishedLocation);
	public void ChangeCountryFinished(Location changedLastSearchNode);
}
