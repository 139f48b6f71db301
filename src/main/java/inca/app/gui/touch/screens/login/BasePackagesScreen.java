/*
 * Abstract base for package-listing screens. The constructor sets the style and title and installs
 * a vertically scrolling content pane that sits below the header. show(byte) clears screen 526 and
 * any dialog from the stack, stores the origin, lets the subclass run setupScreen and then
 * displays the screen. Each time the screen is shown, initPackagesLists fills the lists and the
 * loading sprite starts; hiding the screen stops the sprite and drops it. Subclasses create the
 * sprite through getLoadingAnimation, so the start and stop calls do nothing until a subclass has
 * asked for it. A resize reruns setupScreen and initPackagesLists with the portrait or landscape
 * style.
 */
package inca.app.gui.touch.screens.login;

import com.sun.lwuit.Container;
import com.sun.lwuit.Display;
import com.sun.lwuit.layouts.BoxLayout;
import com.sun.lwuit.Component;
import com.welrevia.dalranor.ScreenManager;
import com.welrevia.dalranor.TMDialog;
import com.welrevia.dalranor.controls.TMSprite;
import com.welrevia.dalranor.touch.scroll.ScrollableContainer;

import inca.app.Polaris;
import inca.app.gui.touch.screens.BaseScreen;
import inca.app.handlers.PackagesProcessor;

public abstract class BasePackagesScreen extends BaseScreen
{
    private TMSprite m_loadingSprite;
    /**
     * The origin passed to show(byte), kept for subclasses to read.
     */
    protected byte m_voiceThemesReportsActionOrigin;

    public BasePackagesScreen(
        int screenID, String UIID, String title, String titleStyle)
    {
        super(Polaris.m_app, screenID);

        setUIID(UIID);
        setTitle(title, true, titleStyle);

        Container contentPane = createCenterComponent();
        setContentPane(contentPane);
    }

    public void show(byte voiceThemesReportsActionOrigin)
    {
        // If screen 526 is in the stack, pop back to it and then pop it as well.
        if (ScreenManager.popUntil(526, false))
        {
            ScreenManager.pop(false);
        }

        ScreenManager.disposeDialog();

        m_voiceThemesReportsActionOrigin = voiceThemesReportsActionOrigin;

        // Subclass setup runs before super.show, so the layout is ready before the screen appears.
        setupScreen();

        super.show();
    }

    public void onShowScreen()
    {
        // Lists are rebuilt on every show, before the animation starts.
        initPackagesLists();

        startLoadingAnimation();

        super.onShowScreen();
    }

    public void onHideScreen()
    {
        stopLoadingAnimation();
    }

    protected TMSprite getLoadingAnimation()
    {
        // Created lazily and reused until stopLoadingAnimation clears it.
        if (m_loadingSprite == null)
        {
            m_loadingSprite = new TMSprite(0);
        }

        // The sprite is enabled again on every call, including when an existing sprite is
        // returned.
        m_loadingSprite.setEnabled(true);

        return m_loadingSprite;
    }

    public void startLoadingAnimation()
    {
        // Does nothing if no subclass has called getLoadingAnimation, or after a stop.
        if (m_loadingSprite != null)
        {
            m_loadingSprite.startAnimation(true);
        }
    }

    public void stopLoadingAnimation()
    {
        if (m_loadingSprite != null)
        {
            m_loadingSprite.stopAnimation();

            // Clearing the field makes the next getLoadingAnimation call create a new sprite.
            m_loadingSprite = null;
        }
    }

    public void showDialog(String message)
    {
        TMDialog dialog = new TMDialog(message, null, null);
        dialog.setTimeout(100000);

        // The top of the screen stack is popped before the dialog is set on this screen.
        ScreenManager.pop(true);
        setDialog(dialog);
    }

    public void hideDialog()
    {
        ScreenManager.disposeDialog();
    }

    public void sizeChanged(int w, int h)
    {
        super.sizeChanged(w, h);

        // The style is chosen again after a rotation, using the same two names as
        // createCenterComponent.
        getContentPane().setUIID(isPortraitDisplay() ? "PackagesCenterContainer" : "PackagesCenterContainerLandscape");

        setupScreen();

        initPackagesLists();
    }

    protected Container createCenterComponent()
    {
        Container centerComponent = new ScrollableContainer(new BoxLayout(BoxLayout.Y_AXIS), true);
        // The constructor calls this method after setUIID(UIID), so the screen's own style ends up
        // as SettingScreen.
        setUIID("SettingScreen");
        centerComponent.setUIID(isPortraitDisplay() ? "PackagesCenterContainer" : "PackagesCenterContainerLandscape");

        centerComponent.setWidth(Display.getInstance().getDisplayWidth(this));

        // The visible height is the display height minus the header's preferred height; for
        // example, 480 - 60 gives 420.
        int height = Display.getInstance().getDisplayHeight(this) - getHeader(false).getPreferredH();

        centerComponent.setHeight(height);
        centerComponent.setScrollable(true);
        centerComponent.setIsScrollVisible(true);
        centerComponent.setSmoothScrolling(true);
        centerComponent.setScrollableX(false);

        int headerHeight = getHeader(false).getPreferredH();
        // A top margin equal to the header height pushes the content down so that it starts below
        // the header.
        centerComponent.getStyle().setMargin(Component.TOP,headerHeight);

        return centerComponent;
    }

    protected abstract void initPackagesLists();

    protected abstract void setupScreen();

    public abstract void show(int voiceOrTheme, byte voiceThemesReportsActionOrigin);

    public abstract void show(PackagesProcessor packagesProcessor, int voiceOrTheme, byte voiceThemesReportsActionOrigin);
}
