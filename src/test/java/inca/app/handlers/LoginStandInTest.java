/*
 * Runs LoginHandler against StandInNetwork without starting the app. setUp starts the network and
 * puts in Polaris.m_app a Polaris whose addTraffic does nothing. request builds the LoginRequest
 * that exchange sends, and exchange hands the reply to a Handler. Handler's overridden callbacks
 * record success or the error code in this test's fields, which the assertions read together with
 * the settings the handler wrote.
 */
package inca.app.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import bradavik.common.app.Request;
import bradavik.network.NetworkManager;
import com.lanvino.navigator.NavigatorTestRunner;
import inca.app.Polaris;
import inca.app.protocol.LoginRequest;
import inca.app.protocol.PackageGroup;
import inca.app.protocol.RegisterPackage;
import inca.app.protocol.StandInNetwork;
import inca.app.storage.AppSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The app's LoginRequest answered by the stand-in server (stubs/server, login step OK in its
 * data file) and read back by LoginHandler's own parsing of chunk 11.
 */
@RunWith(NavigatorTestRunner.class)
public class LoginStandInTest
{
    /**
     * JUnit makes a new test instance per method, so both fields start false and 0 in each test.
     */
    private boolean m_loginOk;
    /**
     * The error code passed to loginFaild; 0 means none was reported.
     */
    private byte m_failure;

    /** The handler as the app has it; only the screens it would open are left out. */
    private class Handler extends LoginHandler
    {
        Handler(Polaris app)
        {
            super(app);
        }

        @Override
        public void loginOK()
        {
            m_loginOk = true;
        }

        @Override
        public void loginFaild(Request request, byte errorCode, String errorString)
        {
            m_failure = errorCode;
        }
    }

    @Before
    public void setUp() throws Exception
    {
        StandInNetwork.start();
        // the app is not started: no map for the granted traffic to refresh
        Polaris app = new Polaris() {
            @Override
            public void addTraffic()
            {
            }
        };
        // Reads the services from the Polaris already in m_app, so m_app must be set before this
        // runs. The factory is then initialised with the replacement.
        app.m_sysServices = Polaris.m_app.m_sysServices;
        Polaris.m_app = app;
        LoginFlowProcessorFactory.initLoginFlowProcessorFactory(Polaris.m_app);
        // Resetting both to -1 lets the first test tell that the reply set them.
        NetworkManager.s_sessionID = "-1";
        AppSettings.s_rmsID = -1;
    }

    private LoginRequest request(byte action)
    {
        LoginRequest lr = new LoginRequest();
        lr.m_action = action;
        lr.m_rmsID = AppSettings.s_rmsID;
        lr.m_project = "navigator";
        lr.m_firstWritinglang = "en";
        lr.m_secondWritingLang = "en";
        lr.m_swVersion = "5.4.0";
        lr.m_device = "robolectric";
        lr.m_deviceType = "robolectric";
        lr.m_swFullVersion = "5.4.0.1.android";
        lr.m_initialLoginDone = true;
        // Only action 4 requests carry package ids, here just 101.
        if (action == 4) {
            lr.m_packagesIDs = new int[] {101};
        }
        return lr;
    }

    @Test
    public void loginOkGivesSessionAccountAndPermissions() throws Exception
    {
        Handler handler = new Handler(Polaris.m_app);

        StandInNetwork.exchange(request((byte) 1), handler);

        assertEquals(0, m_failure);
        assertTrue(m_loginOk);
        assertEquals(1, handler.m_continueNextStep);
        assertNotEquals(-1L, AppSettings.s_rmsID);
        // The parsed value is discarded; the call throws, and so fails the test, if the session id
        // is not a number.
        Integer.parseInt(NetworkManager.s_sessionID);
        assertTrue(AppSettings.V_inCarPermit);
        assertTrue(AppSettings.V_pedestrianPermit);
        assertTrue(AppSettings.V_trafficPermit);
        assertTrue(AppSettings.V_speedCamPermit);
    }

    @Test
    public void purchaseIsAnsweredUnpaid() throws Exception
    {
        Handler handler = new Handler(Polaris.m_app);
        // the packages step would open the store screen; the reply itself is what is checked
        handler.m_enforcedNextStep = 0;

        StandInNetwork.exchange(request((byte) 4), handler);

        assertEquals(0, m_failure);
        assertFalse(m_loginOk);
        assertEquals(3, handler.m_continueNextStep);
        // Counts packages across all groups while asserting that none is checked; the total must
        // be four.
        int packages = 0;
        for (PackageGroup group : handler.m_storePackages.m_packageGroups) {
            for (RegisterPackage p : group.getPackages()) {
                assertFalse(p.m_name, p.m_isChecked);
                packages++;
            }
        }
        assertEquals(4, packages);
    }
}
