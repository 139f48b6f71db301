package com.lanvino.navigator;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.PhoneNumberUtils;
import android.telephony.SmsManager;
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
import com.welrevia.dalranor.AScreen;
import com.welrevia.dalranor.ScreenManager;
import com.welrevia.dalranor.TMDialog;
import com.welrevia.dalranor.carousel.Carousel;
import com.welrevia.dalranor.touch.TouchButton;

import dalranor.impl.AndroidView;

import inca.app.Polaris;

import inca.app.gui.touch.screens.misc.LocBubble;
import inca.engines.navigation.NavigationData;

import java.io.ByteArrayOutputStream;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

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

    /**
     * Starts the stand-in and the app, allows the app's use of the location (the startup's
     * disclaimer), skips the community's opening screen that the first login opens where it grants
     * the community (provider 140), then opens the main screen (the Map tab) from the home screen.
     */
    public static AppSession start() throws Exception {
        return start(TownData.load(Paths.get("stubs/server/data/town.txt")));
    }

    /** start() with the stand-in's data given (test code may change it, e.g. a package owned). */
    public static AppSession start(TownData data) throws Exception {
        AppSession session = launch(data);
        if (Arrays.stream(data.m_providers).anyMatch(p -> p == 140)) {
            session.skipCommunityOpening();
        } else {
            session.waitForForm("HomeScreen", 60000);
            // the startup's location disclaimer (its Allow button)
            session.tapDialogButton(100020, 15000);
        }
        session.tap(180, 18);
        session.waitForForm("MainScreen", 10000);
        return session;
    }

    /**
     * Starts the stand-in with the given data file and the app, and picks the first language
     * (English) on the first-run language screen; waits for nothing more.
     */
    public static AppSession start(String dataPath) throws Exception {
        return launch(TownData.load(Paths.get(dataPath)));
    }

    /** start(String) with the stand-in's data given (e.g. a login step changed). */
    public static AppSession launch(TownData data) throws Exception {
        StandInServer server = new StandInServer(data);
        server.start(0);
        System.setProperty("Param-Server", "http://127.0.0.1:" + server.getPort() + "/");
        System.setProperty("Param-Help-URL", server.address() + "help.html");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppSession session = new AppSession(server, Robolectric.buildActivity(AndroidActivity.class).setup());
        Form language = session.waitForForm("LanguageDummyScreen", 60000);
        // the first language of the popup (its option 0), once laid out
        TouchButton first = null;
        for (long end = System.currentTimeMillis() + 10000; (first == null || first.getWidth() == 0) && System.currentTimeMillis() < end; ) {
            session.idle(50);
            first = button(language, 0);
        }
        session.tap(first);
        return session;
    }

    /**
     * The community's opening screen that the first login opens where it grants the community
     * (provider 140): the startup's location disclaimer over it allowed (its Allow button), then its
     * Skip. Returns the form reached, the home screen.
     */
    public Form skipCommunityOpening() throws InterruptedException {
        Form community = waitForForm("CommunityOpeningScreen", 60000);
        tapDialogButton(100020, 15000);
        tap(button(community, 1010));
        return waitForForm("HomeScreen", 10000);
    }

    /** Taps the button of the dialog on screen that carries the command of the given id, once it comes; false if it does not. */
    public boolean tapDialogButton(int commandId, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            TMDialog dialog = ScreenManager.getCurrentDialog();
            Component button = dialog == null ? null : button(dialog, commandId);
            // a dialog just shown is laid out after it is current: its button has no size yet
            if (button != null && button.getWidth() > 0) {
                tap(button);
                return true;
            }
            idle(50);
        } while (System.currentTimeMillis() < end);
        return false;
    }

    /** A tap at the centre of a component on screen. */
    public void tap(Component c) throws InterruptedException {
        tap(c.getAbsoluteX() + c.getWidth() / 2, c.getAbsoluteY() + c.getHeight() / 2);
    }

    /** The touch button in c that carries the command of the given id, or null. */
    public static TouchButton button(Container c, int commandId) {
        return (TouchButton) component(c, k -> k instanceof TouchButton && ((TouchButton) k).getCommand() != null && ((TouchButton) k).getCommand().getId() == commandId);
    }

    /** The first component, c or one inside it, that is the one asked for, or null. */
    public static Component component(Component c, Predicate<Component> which) {
        Component found = which.test(c) ? c : null;
        for (int i = 0; found == null && c instanceof Container && i < ((Container) c).getComponentCount(); i++) {
            found = component(((Container) c).getComponentAt(i), which);
        }
        return found;
    }

    /** Lets the app run until the phone's GPS fix counts for navigation (after gps). */
    public void waitForFix() throws InterruptedException {
        for (int i = 0; i < 100 && !Polaris.getInstance().hasFixForNav(); i++) {
            idle(100);
        }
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

    /** Opens the screen's carousel (its opener at the strip's right end) and waits until it has slid in. */
    public void openCarousel() throws InterruptedException {
        tap(348, 572);
        for (int i = 0; i < 250; i++) {
            Carousel carousel = ((AScreen) Display.getInstance().getCurrent()).getCarousel();
            if (carousel != null && carousel.isVisible() && !carousel.isAnimate()) {
                return;
            }
            idle(20);
        }
    }

    /** The name of the place in the map's bubble once it is the given one, else whatever is there after the time (null none). */
    public String waitForBubble(String name, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        String shown = bubbleName();
        while (!name.equals(shown) && System.currentTimeMillis() < end) {
            idle(20);
            shown = bubbleName();
        }
        return shown;
    }

    private static String bubbleName() {
        Form form = Display.getInstance().getCurrent();
        Component bubble = form instanceof AScreen ? ((AScreen) form).getContentPaneLayers().getComponentInLayer("Bubble") : null;
        return bubble instanceof LocBubble ? ((LocBubble) bubble).getLocation().getName() : null;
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

    /** Puts the phone at a position moving at a speed (km/h) and bearing (degrees from north). */
    public void gps(double lat, double lon, float kmh, float bearing) {
        gps(lat, lon);
        m_fix.setSpeed(kmh / 3.6f);
        m_fix.setBearing(bearing);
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

    /**
     * Taps the middle of the component showing this text once there is one, the screen dragged up
     * first while it lies below the screen's bottom (a row further down a list); false if none came.
     */
    public boolean tapText(String text, long millis) throws InterruptedException {
        Component c = waitForText(text, millis);
        for (int i = 0; c != null && i < 10 && c.getAbsoluteY() + c.getHeight() > Display.getInstance().getDisplayHeight(); i++) {
            drag(180, 400, 180, 200);
        }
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

    /** A finger drawn from one point to another in ten moves, as the phone's touch screen sends a drag. */
    public void drag(float x1, float y1, float x2, float y2) throws InterruptedException {
        touch(MotionEvent.ACTION_DOWN, x1, y1);
        for (int i = 1; i <= 10; i++) {
            touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10);
        }
        touch(MotionEvent.ACTION_UP, x2, y2);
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

    /** The Home tab: the home screen. */
    public Form home() throws InterruptedException {
        tap(60, 18);
        return waitForForm("HomeScreen", 5000);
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
     * A search: the Home tab, the home screen's search field (the phone's editor), the text,
     * Go; returns the form reached (the results screen).
     */
    public Form search(String text) throws InterruptedException {
        home();
        edit(170, 48, text);
        tap(346, 48);
        return waitForForm("SearchScreen", 15000);
    }

    /**
     * A drive: the phone at the Well Street / Almond Street corner, a search for the place,
     * its first result, Drive; returns the form reached (the navigation screen).
     */
    public Form drive(String place) throws InterruptedException {
        gps(32.07865, 34.7736);
        search(place);
        tap(180, 80);
        tapText("Drive", 15000);
        return waitForForm("NavScreen", 20000);
    }

    /** Moves the phone at 40 km/h (along a drive); returns the distance to the next maneuver once the route follows. */
    public int driveTo(double lat, double lon, float bearing) throws InterruptedException {
        NavigationData data = Polaris.m_app.m_navEngine.m_navigationData;
        int before = data.getDistanceToDestination();
        gps(lat, lon, 40, bearing);
        long end = System.currentTimeMillis() + 20000;
        while (data.getDistanceToDestination() >= before - 50 && System.currentTimeMillis() < end) {
            idle(100);
        }
        return data.getDistanceToManeuver();
    }

    /**
     * A share: API SHARE of the point opens the share bubble; the number, Send. Returns the
     * data SMS that the phone sends, once sent, back on the main screen.
     */
    public ShadowSmsManager.DataMessageParams share(String lat, String lon, String number) throws InterruptedException {
        ShadowSmsManager sms = shadowOf(SmsManager.getDefault());
        sms.clearLastSentDataMessageParams();
        m_controller.pause().newIntent(new Intent("remote.ACTION_REMOTE_COMMAND",
                Uri.parse("welrevia://clientapi/APP_ID=test|ACTION=SHARE|LAT=" + lat + "|LON=" + lon))).resume();
        waitForForm("LocationProcessedActionScreen", 10000);
        tap(180, 215);
        type(number);
        // a tap beside the field ends its edit, which enables Send
        tap(180, 150);
        tap(92, 280);
        for (int i = 0; i < 100 && sms.getLastSentDataMessageParams() == null; i++) {
            idle(100);
        }
        waitForForm("MainScreen", 10000);
        return sms.getLastSentDataMessageParams();
    }

    /**
     * A data SMS from the number to the port, as the phone's radio delivers it: the DATA_SMS_RECEIVED
     * broadcast with data sms://NUMBER:PORT and one SMS-DELIVER PDU per text (8-bit data, the ports
     * in its header), handed to the manifest's SmsReceiver (Robolectric's broadcast matching drops
     * the receiver's data port filter).
     */
    public static void receiveSms(Context context, String number, int port, String... texts) {
        byte[] address = PhoneNumberUtils.networkPortionToCalledPartyBCD(number);
        Object[] pdus = new Object[texts.length];
        for (int i = 0; i < texts.length; i++) {
            byte[] data = texts[i].getBytes();
            ByteArrayOutputStream pdu = new ByteArrayOutputStream();
            // no service centre; SMS-DELIVER with a user data header; the sender's digits, its type of address and number
            pdu.write(0);
            pdu.write(0x44);
            pdu.write(number.replace("+", "").length());
            pdu.write(address, 0, address.length);
            // protocol 0, 8-bit data, time stamp 2024-01-01 00:00:00 UTC, user data: header (ports) and data
            pdu.write(new byte[] {0, 4, 0x42, 0x10, 0x10, 0, 0, 0, 0, (byte) (7 + data.length), 6, 5, 4, (byte) (port >> 8), (byte) port, 0, 0}, 0, 17);
            pdu.write(data, 0, data.length);
            pdus[i] = pdu.toByteArray();
        }
        Intent intent = new Intent("android.intent.action.DATA_SMS_RECEIVED", Uri.parse("sms://" + number + ":" + port));
        intent.putExtra("pdus", pdus);
        new SmsReceiver().onReceive(context, intent);
    }

    public void stop() throws Exception {
        m_server.stop();
    }
}
