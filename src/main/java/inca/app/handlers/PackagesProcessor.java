package inca.app.handlers;

import com.welrevia.dalranor.AScreen;
import com.welrevia.dalranor.ScreenManager;

import inca.app.Polaris;
import inca.app.gui.touch.screens.login.BasePackagesScreen;
import inca.app.gui.touch.screens.login.PackageDetailsScreen;
import inca.app.interfaces.ILoginFlowProcessor;
import inca.app.protocol.RegisterPackage;
import inca.app.protocol.StorePackages;

/**
 * Login flow step that shows the packages (the store and the purchased ones). It stays the
 * current processor for the whole step, so the subscribe and unsubscribe requests sent from its
 * screens come back to it.
 */
public class PackagesProcessor implements ILoginFlowProcessor {

	private Polaris m_app;
	public LoginHandler m_loginHandler;
	private AScreen m_packagesListScreen;
	private int m_packagesMask = 7; // store view, navigation and voice theme packages
	private byte m_voiceThemesReportsActionOrigin = 0;
	private int m_packageId = -1; // a package to show the details of, -1 for the list
	private boolean m_openedInApp = false;

	/** The packages step of the login flow */
	public PackagesProcessor(Polaris app) {
		m_app = app;
	}

	/** Opened from the app to show the details of one package */
	public PackagesProcessor(Polaris app, int packageId) {
		m_app = app;
		m_packageId = packageId;
		m_openedInApp = true;
	}

	/** Opened from the app to show the packages that the filter mask selects */
	public PackagesProcessor(Polaris app, int packagesMask, byte voiceThemesReportsActionOrigin) {
		m_app = app;
		m_packagesMask = packagesMask;
		m_voiceThemesReportsActionOrigin = voiceThemesReportsActionOrigin;
		m_openedInApp = true;
	}

	/**
	 * Shows the packages that the login handler holds. A processor that is not yet the login
	 * handler's current one first asks for the packages with a login request; its response
	 * brings the flow back here.
	 */
	@Override
	public void process(LoginHandler loginHandler) {
		m_loginHandler = loginHandler;
		if (loginHandler.m_currentLoginFlowProcessor != this) {
			loginHandler.sendLoginRequest((byte) 1, this, (byte) 3);
			return;
		}
		RegisterPackage pkg = m_packageId < 0 ? null : findPackage(loginHandler.m_storePackages, m_packageId);
		if (pkg != null) {
			showDeatilsScreen(pkg);
		} else {
			showPackagesListScreen();
		}
	}

	private static RegisterPackage findPackage(StorePackages storePackages, int packageId) {
		if (storePackages != null && storePackages.m_packageGroups != null) {
			for (int i = 0; i < storePackages.m_packageGroups.length; i++) {
				RegisterPackage[] packages = storePackages.m_packageGroups[i].getPackages();
				for (int j = 0; j < packages.length; j++) {
					if (packages[j] != null && packages[j].m_ID == packageId)
						return packages[j];
				}
			}
		}
		return null;
	}

	protected void showPackagesListScreen() {
		((BasePackagesScreen)getPackagesListScreen()).show(this, m_packagesMask, m_voiceThemesReportsActionOrigin);
	}

	public void showDeatilsScreen(RegisterPackage pkg) {
		// A purchase answer shows the details again: the details screen that sent it (its back
		// blocked) gives way, as the list screen takes the place of the one it had shown.
		if (ScreenManager.popUntil(557, false))
			ScreenManager.pop(false);
		((PackageDetailsScreen)m_app.getScreen(557)).show(this, pkg); // package details screen
	}

	/**
	 * The screen listing the packages: the packages list screen unless another one was set (the
	 * available voices screen).
	 */
	public AScreen getPackagesListScreen() {
		if (m_packagesListScreen == null)
			m_packagesListScreen = m_app.getScreen(526); // packages list screen
		return m_packagesListScreen;
	}

	public void setPackagesListScreen(AScreen screen) {
		m_packagesListScreen = screen;
	}

	/**
	 * When the packages were opened from the running app, finishing the login after an upgrade
	 * returns to the screen they were opened from instead of the main screen.
	 */
	public boolean getReturnToSameScreenAfterUpgrade() {
		return m_openedInApp;
	}

	@Override
	public void onReceivedResponseToPreviousStep() {
		ScreenManager.disposeDialog();
	}

	@Override
	public void onReceivedErrorResponseToPreviousStep(String errMsg) {
		((BasePackagesScreen)getPackagesListScreen()).showDialog(errMsg);
	}

	@Override
	public boolean shouldGetNewILoginFlowProcessor() {
		// The step keeps its processor, with its filter and screens, until the login ends.
		return false;
	}

	@Override
	public boolean skipListener() {
		return false;
	}
}
