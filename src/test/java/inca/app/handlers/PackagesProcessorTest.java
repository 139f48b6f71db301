/*
 * Tests PackagesProcessor without screens or network. RecordingProcessor overrides the two show
 * methods to note what would be shown. RecordingLoginHandler overrides sendLoginRequest to note
 * the login type and enforced next step and to make the processor current. setUp gives the handler
 * one group holding package 42, so a processor asked for 42 finds it and one asked for 7 does not.
 */
package inca.app.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import inca.app.interfaces.ILoginFlowProcessor;
import inca.app.protocol.PackageGroup;
import inca.app.protocol.RegisterPackage;
import inca.app.protocol.StorePackages;

import org.junit.Before;
import org.junit.Test;

/** The packages step: ask for the packages first, then show one package or the list. */
public class PackagesProcessorTest {

    /** Records what the step would show instead of showing screens. */
    static class RecordingProcessor extends PackagesProcessor {
        RegisterPackage m_shownPackage;
        boolean m_listShown;

        RecordingProcessor(int packageId) {
            super(null, packageId);
        }

        RecordingProcessor() {
            super(null);
        }

        @Override
        public void showDeatilsScreen(RegisterPackage pkg) {
            m_shownPackage = pkg;
        }

        @Override
        protected void showPackagesListScreen() {
            m_listShown = true;
        }
    }

    /** Records the login requests instead of sending them. */
    static class RecordingLoginHandler extends LoginHandler {
        /**
         * -1 means no request was sent; the list test checks it stays so.
         */
        byte m_sentType = -1;
        byte m_sentNextStep = -1;

        RecordingLoginHandler() {
            super(null);
        }

        @Override
        public void sendLoginRequest(byte loginType, ILoginFlowProcessor processor, byte enforcedNextStep) {
            m_sentType = loginType;
            m_sentNextStep = enforcedNextStep;
            // Makes the processor current, as the list test does by hand before each of its
            // process calls.
            m_currentLoginFlowProcessor = processor;
        }
    }

    private RecordingLoginHandler m_handler;
    private RegisterPackage m_package;

    @Before
    public void setUp() {
        m_handler = new RecordingLoginHandler();
        m_package = new RegisterPackage();
        m_package.m_ID = 42;
        PackageGroup group = new PackageGroup((byte) 2);
        group.insertPackageIntoGroup(m_package);
        m_handler.m_storePackages = new StorePackages();
        m_handler.m_storePackages.m_packageGroups = new PackageGroup[] {group};
    }

    @Test
    public void opensFromTheAppByAskingForThePackagesFirst() {
        RecordingProcessor processor = new RecordingProcessor(42);
        // The first call only sends the request: type 1, next step 3, nothing shown. The second
        // call, with the same handler, finds package 42 in setUp's group and shows it.
        processor.process(m_handler);
        assertEquals(1, m_handler.m_sentType);
        assertEquals(3, m_handler.m_sentNextStep);
        assertNull(processor.m_shownPackage);
        // the reply brings the flow back to the same processor
        assertFalse(processor.shouldGetNewILoginFlowProcessor());
        processor.process(m_handler);
        assertSame(m_package, processor.m_shownPackage);
        assertTrue(processor.getReturnToSameScreenAfterUpgrade());
    }

    @Test
    public void showsTheListWhenThePackageIsUnknownOrNoneWasAsked() {
        RecordingProcessor unknown = new RecordingProcessor(7);
        // Id 7 is in no group, so the list is shown instead of details.
        m_handler.m_currentLoginFlowProcessor = unknown;
        unknown.process(m_handler);
        assertTrue(unknown.m_listShown);
        assertNull(unknown.m_shownPackage);

        // the login flow's step: its login reply already brought the packages
        RecordingProcessor loginStep = new RecordingProcessor();
        m_handler.m_currentLoginFlowProcessor = loginStep;
        loginStep.process(m_handler);
        assertTrue(loginStep.m_listShown);
        // No request was sent: the processor built without an id uses the packages already on the
        // handler.
        assertEquals(-1, m_handler.m_sentType);
        assertFalse(loginStep.getReturnToSameScreenAfterUpgrade());
    }
}
