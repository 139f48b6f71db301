/*
 * Waits on search results like its parent: execute starts a nearby search and returns false, and
 * external-command handling and audit parameters are passed unchanged to the static social-handler
 * methods.
 */
package widgets;

import bradavik.common.location.Location;

import com.welrevia.dalranor.AScreen;

import inca.app.handlers.AbstractSocialHandler;
import inca.app.interfaces.IExternalHandler;

/**
 * Twitter Widget
 */
public class TwitterWidget extends SearchResultsWaiterWidget implements IExternalHandler {

    @Override
    public boolean execute() {
        doSearchNearby();
        return false;
    }

    @Override
    public void handleExternalCommand(String externalCommand, Location fixedLocation, AScreen detailsScreen) {
        AbstractSocialHandler.handleExternalCommand(externalCommand, fixedLocation, detailsScreen);
    }

    @Override
    public String getExternalCommandAuditParam(String externalCommand, Location myPointLoc) {
        return AbstractSocialHandler.getExternalCommandAuditParam(externalCommand, myPointLoc);
    }
}
