package com.lanvino.navigator;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.Display;
import com.sun.lwuit.Form;
import com.sun.lwuit.Label;
import com.sun.lwuit.TextArea;

import dalranor.impl.AndroidView;

import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.server.StandInServer;
import stubs.server.TownData;

/**
 * Test support: the app started as the phone starts it (see NavigatorLauncher), against the
 * stand-in server, for tests that run a job from the main screen. Use from a test class run with
 * NavigatorTestRunner, @Config(qualifiers = "w360dp-h640dp-mdpi") and LooperMode PAUSED.
 */
public final class AppSession {

    public final StandInServer m_server;
    public final ActivityController<AndroidActivity> m_controller;
    /** The phone's position (gps): its GPS receiver reports it once a second while idle runs. */
    private Location m_fix;
    private long m_fixTime;

    private AppSession(StandInServer server, ActivityController<AndroidActivity> controller) {
        m_server = server;
        m_controller = controller;
    }

    /** Starts the stand-in and the app, and waits for the main screen. */
    public static AppSession start() throws Exception {
        AppSession session = start("stubs/server/data/town.txt");
        session.waitForForm("MainScreen", 60000);
        return session;
    }

    /** Starts the stand-in with the given data file and the app; waits for nothing. */
    public static AppSession start(String dataPath) throws Exception {
        StandInServer server = new StandInServer(TownData.load(Paths.get(dataPath)));
        server.start(0);
        System.setProperty("Param-Server", "http://127.0.0.1:" + server.getPort() + "/");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        return new AppSession(server, Robolectric.buildActivity(AndroidActivity.class).setup());
    }

    /** The form on screen once its class' simple name is the given one, else whatever is there after the time. */
    public Form waitForForm(String simpleName, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        Form form = Display.getInstance().getCurrent();
        while ((form == null || !form.getClass().getSimpleName().equals(simpleName)) && System.currentTimeMillis() < end) {
            idle(20);
            form = Display.getInstance().getCurrent();
        }
        return form;
    }

    /** Lets the app's threads run for the given time while the main looper serves them. */
    public void idle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
            if (m_fix != null && System.currentTimeMillis() - m_fixTime >= 1000) {
                m_fixTime = System.currentTimeMillis();
                m_fix.setTime(m_fixTime);
                shadowOf((LocationManager) m_controller.get().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(new Location(m_fix));
            }
        } while (System.currentTimeMillis() < end);
    }

    /** Puts the phone at a position (degrees): GPS fixes of it from now on. */
    public void gps(double lat, double lon) {
        m_fix = new Location(LocationManager.GPS_PROVIDER);
        m_fix.setLatitude(lat);
        m_fix.setLongitude(lon);
        m_fix.setAccuracy(5);
        m_fixTime = 0;
    }

    /**
     * The visible, laid out component of the screen that shows exactly this text (a label, a text
     * area, a button's label) once there is one, else null after the time.
     */
    public Component waitForText(String text, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            Form form = Display.getInstance().getCurrent();
            Component c = form == null ? null : find(form, text);
            if (c != null) {
                return c;
            }
            idle(50);
        } while (System.currentTimeMillis() < end);
        return null;
    }

    /** Taps the middle of the component showing this text once there is one; false if none came. */
    public boolean tapText(String text, long millis) throws InterruptedException {
        Component c = waitForText(text, millis);
        if (c != null) {
            tap(c.getAbsoluteX() + c.getWidth() / 2, c.getAbsoluteY() + c.getHeight() / 2);
        }
        return c != null;
    }

    /** Lets the app run until no component of the screen shows this text (a dialog gone); false if one still does. */
    public boolean waitForTextGone(String text, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (waitForText(text, 0) != null) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            idle(50);
        }
        return true;
    }

    private static Component find(Component c, String text) {
        if (!c.isVisible()) {
            return null;
        }
        String shown = c instanceof Label ? ((Label) c).getText() : c instanceof TextArea ? ((TextArea) c).getText() : null;
        if (text.equals(shown) && c.getWidth() > 0) {
            return c;
        }
        for (int i = 0; c instanceof Container && i < ((Container) c).getComponentCount(); i++) {
            Component found = find(((Container) c).getComponentAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A finger down and up at a point of the screen, as the phone's touch screen sends it. */
    public void tap(float x, float y) throws InterruptedException {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        idle(300);
    }

    /** A touch at a point of the app's screen, delivered through the window as the phone's touch screen does. */
    public void touch(int action, float x, float y) throws InterruptedException {
        View view = AndroidView.createInstance(m_controller.get());
        long now = SystemClock.uptimeMillis();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        MotionEvent event = MotionEvent.obtain(now, now, action, x + at[0], y + at[1], 0);
        m_controller.get().getWindow().getDecorView().dispatchTouchEvent(event);
        event.recycle();
        idle(20);
    }

    /** Text typed on the phone's keyboard into the focused view: the in-place editor of a tapped field. */
    public void type(String text) throws InterruptedException {
        View focus = m_controller.get().getWindow().getDecorView().findFocus();
        View view = focus != null ? focus : AndroidView.createInstance(m_controller.get());
        for (KeyEvent e : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray())) {
            view.dispatchKeyEvent(e);
            idle(20);
        }
    }

    /** A text field tapped, its in-place editor (the phone's) waited for, the text typed. */
    public void edit(float x, float y, String text) throws InterruptedException {
        tap(x, y);
        for (int i = 0; i < 100 && !(m_controller.get().getWindow().getDecorView().findFocus() instanceof EditText); i++) {
            idle(50);
        }
        type(text);
    }

    /**
     * Job U3's way in: the "Where to?" tab, its search field (the phone's editor), the text, Go;
     * returns the form reached (the results screen).
     */
    public Form search(String text) throws InterruptedException {
        tap(180, 18);
        idle(1000);
        tap(170, 48);
        idle(1000);
        type(text);
        tap(346, 48);
        return waitForForm("SearchScreen", 15000);
    }

    public void stop() throws Exception {
        m_server.stop();
    }
}
