package inca.app.gui.touch.screens.results;

import bradavik.common.app.Request;

import inca.app.handlers.MultipleSearchResultsHandler;

import java.util.Vector;

/**
 * Receives the outcome of a search that can return several results: the results, a cancel by the
 * user, or an error.
 */
public interface IResultListener {
    /**
     * Multi results (POI's) were received
     * @param handler
     * @param locations
     */
    void onResultReceived(MultipleSearchResultsHandler handler, Vector locations);
    /**
     * Request was cancelled by the user
     */
    void onCancelPressed();
    /**
     * Error occured while trying to execute the request
     * @param req Request that failed
     * @param errType Type of error
     * @param errMsg Optional error message
     */
    void errorReceived(Request req, byte errType, String errMsg);
}
