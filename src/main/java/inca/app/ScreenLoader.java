/*
 * Turns a numeric screen id into a screen object in two steps: getScreenClassName maps the id to a
 * fully qualified class name through a fixed switch, and createScreen loads that class by name and
 * calls its no-argument constructor. getScreen ties the two together and refuses to run until init
 * has stored the app reference, so init must be called first. A fresh instance is created on every
 * call and nothing is cached. Unknown ids and failed instantiation both surface as a null result
 * rather than an exception, and both steps are protected so a subclass can replace the mapping or
 * the creation.
 */
package inca.app;

import com.welrevia.dalranor.AScreen;

/**
 * Maps screen ids to screen classes and instantiates them by reflection.
 */
public class ScreenLoader {

    /**
     * Set only by init; its null check in getScreen is the sole guard that init ran, and the
     * reference is not passed to the screens created here.
     */
    private Polaris m_app;

    /**
     * Leaves the loader unusable until init is called.
     */
    public ScreenLoader() {
    }

    public void init(Polaris app) {
        m_app = app;
    }

    /**
     * Returns a new screen for the id, or null when the id has no mapping or the class could not
     * be instantiated, so callers must handle null.
     */
    public AScreen getScreen(int id) {

        // Checked before any lookup, so calling getScreen before init fails loudly instead of
        // returning null.
        if (m_app == null) {
            throw new RuntimeException("Screen loader was not initialized");
        }

        AScreen newScreen = null;

        // Resolved through the protected mapping, which a subclass may override.
        String screen = getScreenClassName(id);

        // A null name means the id matched no case, so no reflection is attempted.
        if (screen != null) {

            newScreen = createScreen(screen);
        }

        return newScreen;
    }

    /**
     * Any failure, including a missing class, a class without an accessible no-argument
     * constructor, or a class that is not an AScreen, is caught and null is returned.
     */
    protected AScreen createScreen(String screen) {

        AScreen newScreen = null;

        try {

            // Class.forName resolves the exact string, so a renamed or moved screen class is only
            // detected here at run time, as a null screen.
            newScreen = (AScreen) Class.forName(screen).newInstance();

        } catch (Throwable t) {

            // The error is only printed; callers see just the null result.
            t.printStackTrace();
        }

        return newScreen;
    }

    /**
     * Handled ids range from 501 to 610 with gaps; any id without a case leaves screen null.
     */
    protected String getScreenClassName(int id) {

        // Never assigned afterwards, so this is the null returned for unmatched ids.
        String screen = null;

        // Every case returns directly, so no break statements are needed and no case falls
        // through.
        switch (id) {

            // For example, getScreen(501) returns a new MainScreen instance, while getScreen(502)
            // returns null because 502 has no case.
            case 501: {
                return "inca.app.gui.touch.screens.main.MainScreen";
            }

            case 513: {
                return "inca.app.gui.touch.screens.userSettings.SettingsScreen";
            }

            case 515: {
                return "inca.app.gui.touch.screens.locations.LocationProcessedActionScreen";
            }

            case 523: {
                return "inca.app.gui.touch.screens.planning.RoutePlannerScreen";
            }

            case 524: {
                return "inca.app.gui.touch.screens.navigation.RouteOverviewScreen";
            }

            case 525: {
                return "inca.app.gui.touch.screens.login.DisclaimerScreen";
            }

            case 526: {
                return "inca.app.gui.touch.screens.login.PackagesListScreen";
            }

            case 527: {
                return "inca.app.gui.touch.screens.login.DailyMsgScreen";
            }

            case 528: {
                return "inca.app.gui.touch.screens.login.ActivationScreen";
            }

            case 529: {
                return "inca.app.gui.touch.screens.navigation.NavScreen";
            }

            case 530: {
                return "inca.app.gui.touch.screens.navigation.PedNavScreen";
            }

            case 535: {
                return "inca.app.gui.touch.screens.misc.AdvertiseFrontStoreScreen";
            }

            case 536: {
                return "inca.app.gui.touch.screens.navigation.RouteItineraryScreen";
            }

            case 539: {
                return "inca.app.gui.touch.screens.country.ChooseCountryScreen";
            }

            case 540: {
                return "inca.app.gui.touch.screens.details.LocationDetailsScreen";
            }

            case 544: {
                return "inca.app.gui.touch.screens.results.SearchResultsOnMapScreen";
            }

            case 546: {
                return "inca.app.gui.touch.screens.navigation.OffRoadScreen";
            }

            case 549: {
                return "inca.app.gui.touch.screens.misc.AboutScreen";
            }

            case 550: {
                return "inca.app.gui.touch.screens.misc.SupportScreen";
            }

            case 552: {
                return "inca.app.gui.touch.screens.locations.MyPlacesScreen";
            }

            // Ids 553 and 554 name the same class, so both produce separate SearchScreen instances
            // that cannot be told apart by type.
            case 553: {
                return "inca.app.gui.touch.screens.search.SearchScreen";
            }

            case 554: {
                return "inca.app.gui.touch.screens.search.SearchScreen";
            }

            // Written without braces, unlike its neighbours, but it behaves the same.
            case 555:
                return "inca.app.gui.touch.screens.tools.screens.ToolScreen";

            case 557: {
                return "inca.app.gui.touch.screens.login.PackageDetailsScreen";
            }

            case 560: {
                return "inca.app.gui.touch.screens.planning.RoutePlannerChooseLocationScreen";
            }

            case 561: {
                return "inca.app.gui.touch.screens.planning.RoutePlannerSearchScreen";
            }

            case 562: {
                return "inca.app.gui.touch.screens.planning.RoutePlannerChooseFromMap";
            }

            case 564: {
                return "inca.app.gui.touch.screens.navigation.TrafficAlternativesScreen";
            }

            case 565: {
                return "inca.app.gui.touch.screens.userSettings.LanguageDummyScreen";
            }

            case 566: {
                return "inca.app.gui.touch.screens.navigation.ShowLocOnMapInNavScreen";
            }

            //--------------------- Social ---------------------//
            case 567: {
                return "inca.app.gui.touch.screens.social.SocialPostReplyScreen";
            }

            case 568: {
                return "inca.app.gui.touch.screens.social.SocialShowMoreTweetsScreen";
            }

            case 569: {
                return "inca.app.gui.touch.screens.social.SocialSignInOutScreen";
            }

            //--------------------- My Profile ---------------------//

            case 570: {
                return "inca.app.gui.touch.screens.myprofile.MyProfilesScreen";
            }

            case 571: {
                return "inca.app.gui.touch.screens.misc.ConfirmationScreen";
            }

            //--------------------- Pango ---------------------//
            case 572: {
                return "inca.app.gui.touch.screens.pango.PangoConfirmationScreen";
            }

            case 573: {
                return "inca.app.gui.touch.screens.pango.PangoErrorScreen";
            }

            case 574: {
                return "inca.app.gui.touch.screens.pango.PangoActivateDeactivateParkingScreen";
            }

            case 575: {
                return "inca.app.gui.touch.screens.pango.PangoVehicleSelectionScreen";
            }

            case 576: {
                return "inca.app.gui.touch.screens.pango.PangoDisclaimerScreen";
            }

            case 577: {
                return "inca.app.gui.touch.screens.userSettings.UrlSelectionScreen";
            }

            case 578: {
                return "inca.app.gui.touch.screens.userSettings.DeveloperScreen";
            }

            // The target's name ends in Dialog, but createScreen still casts it to AScreen, so it
            // must extend AScreen or the lookup yields null.
            case 580: {
                return "inca.app.gui.touch.screens.userSettings.KeySequenceHandlerDialog";
            }

            //--------------------- Road Incidents ---------------------//

            case 581: {
                return "inca.app.gui.touch.screens.userSettings.RoadIncidentsSettingsScreen";
            }

            //--------------------- Community ---------------------//

            case 582: {
                return "inca.app.gui.touch.screens.community.CommunityOpeningScreen";
            }

            case 583: {
                return "inca.app.gui.touch.screens.community.CommunityRegisterScreen";
            }

            case 584: {
                return "inca.app.gui.touch.screens.community.CommunityDisclaimerScreen";
            }

            case 585: {
                return "inca.app.gui.touch.screens.community.CommunityScreen";
            }

            case 586: {
                return "inca.app.gui.touch.screens.community.CommunityMyProfilesScreen";
            }

            case 587: {
                return "inca.app.gui.touch.screens.community.CommunitySettingsScreen";
            }

            //--------------------- Vox Themes ---------------------//

            case 588: {
                return "inca.app.gui.touch.screens.voicethemes.VoiceDetailsScreen";
            }

            case 589: {
                return "inca.app.gui.touch.screens.voicethemes.AvailableVoicesScreen";
            }

            //--------------------- Facebook Checkin ---------------------//

            case 590: {
                return "inca.app.gui.touch.screens.facebook.FacebookChooseLocationScreen";
            }

            case 591: {
                return "inca.app.gui.touch.screens.facebook.FacebookChooseFromMap";
            }

            case 592: {
                return "inca.app.gui.touch.screens.findmycar.SaveMyLocationScreen";
            }

            case 593: {
                return "inca.app.gui.touch.screens.findmycar.FindMyCarLocationDetailsScreen";
            }

            case 594: {
                return "inca.app.gui.touch.screens.homescreen.HomeScreen";
            }

            case 595: {
                return "inca.app.gui.touch.screens.homescreen.HomeScreenEditor";
            }

            case 596: {
                return "inca.app.gui.touch.screens.vouchers.VoucherSearchScreen";
            }

            case 597: {
                return "inca.app.gui.touch.screens.vouchers.VoucherDetailsScreen";
            }

            case 598: {
                return "inca.app.gui.touch.screens.misc.SimpleDynamicTemplateScreen";
            }

            case 599: {
                return "inca.app.gui.touch.screens.misc.WebControlScreen";
            }

            case 600: {
                return "inca.app.gui.touch.screens.search.GenericSearchScreen";
            }

            //--------------------- Speed Limit ---------------------//

            case 601: {
                return "inca.app.gui.touch.screens.userSettings.SpeedLimitSettingsScreen";
            }

            // Mapped from 604, even though the other community screens use ids 582 to 587.
            case 604: {
                return "inca.app.gui.touch.screens.community.CommunitySignInScreen_B";
            }

            case 605: {
                return "inca.app.gui.touch.screens.commute.HomeWorkDefineScreen";
            }

            case 606: {
                return "inca.app.gui.touch.screens.commute.HomeWorkChooseFromMap";
            }

            case 608: {
                return "inca.app.gui.touch.screens.ynet.YNetInAppNewsScreen";
            }

            case 609: {
                return "inca.app.gui.touch.screens.ynet.YNetRedMailScreen";
            }

            // Last id in the table; a new screen needs a case here, or in an overriding subclass,
            // with the class's full package path.
            case 610: {
                return "inca.app.gui.touch.screens.main.StartupDialogScreen";
            }
        }

        // Reached only when no case matched, so this returns null.
        return screen;
    }
}
