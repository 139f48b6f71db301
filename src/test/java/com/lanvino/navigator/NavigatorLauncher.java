package com.lanvino.navigator;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;

import com.sun.lwuit.Display;
import com.sun.lwuit.Form;

import dalranor.impl.AndroidView;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.server.StandInServer;
import stubs.server.TownData;

/**
 * The start command (README): does the host's part of a phone and no more. Starts the stand-in
 * server, points the app at it through the app property Param-Server, builds AndroidActivity
 * through Robolectric, keeps the main looper running and reads typed commands from standard
 * input; after each it prints the class of the form on screen. Not a test: surefire runs no
 * class of this name; start.sh runs it with JUnitCore.
 */
@RunWith(NavigatorTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
@LooperMode(LooperMode.Mode.PAUSED)
public class NavigatorLauncher {

    private ActivityController<AndroidActivity> m_controller;
    private AndroidActivity m_activity;
    private Menu m_menu;
    /** The phone's position (command gps): its GPS receiver reports it once a second. */
    private Location m_fix;
    private long m_fixTime;

    @Test
    public void run() throws Exception {
        StandInServer server = new StandInServer(TownData.load(Paths.get("stubs/server/data/town.txt")));
        server.start(Integer.getInteger("navigator.serverPort", 0));
        System.setProperty("Param-Server", "http://127.0.0.1:" + server.getPort() + "/");
        System.out.println("stand-in server on 127.0.0.1:" + server.getPort());

        // a phone with its storage mounted: the map's files go there (else startup error 1902)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        m_controller = Robolectric.buildActivity(AndroidActivity.class).setup();
        m_activity = m_controller.get();

        BlockingQueue<String> commands = new LinkedBlockingQueue<String>();
        Thread reader = new Thread(() -> {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
                for (String line; (line = in.readLine()) != null; ) {
                    commands.put(line.trim());
                }
            } catch (Exception e) {
                // end of input
            }
            commands.add("quit");
        }, "launcher-stdin");
        reader.setDaemon(true);
        reader.start();

        while (true) {
            String line = commands.poll(20, TimeUnit.MILLISECONDS);
            idle();
            reportFix();
            if (line == null || line.isEmpty()) {
                continue;
            }
            String[] a = line.split("\\s+", 2);
            if (a[0].equals("quit")) {
                break;
            }
            try {
                perform(a[0], a.length > 1 ? a[1] : "");
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
            idle();
            started();
            Form form = Display.getInstance().getCurrent();
            System.out.println("form: " + (form == null ? "none" : form.getClass().getName()));
        }
        server.stop();
        System.exit(0);
    }

    private void perform(String command, String args) throws Exception {
        String[] p = args.isEmpty() ? new String[0] : args.split("\\s+");
        View view = AndroidView.createInstance(m_activity);
        switch (command) {
            case "tap":
                touch(view, MotionEvent.ACTION_DOWN, num(p[0]), num(p[1]));
                touch(view, MotionEvent.ACTION_UP, num(p[0]), num(p[1]));
                break;
            case "drag": {
                float x1 = num(p[0]), y1 = num(p[1]), x2 = num(p[2]), y2 = num(p[3]);
                touch(view, MotionEvent.ACTION_DOWN, x1, y1);
                for (int i = 1; i <= 10; i++) {
                    touch(view, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 10, y1 + (y2 - y1) * i / 10);
                    sleep(20);
                }
                touch(view, MotionEvent.ACTION_UP, x2, y2);
                break;
            }
            case "key":
                key(view, keyCode(args));
                break;
            case "type":
                KeyEvent[] events = KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(args.toCharArray());
                // the keyboard types into the focused view: the in-place editor of a tapped text field
                View focus = m_activity.getWindow().getDecorView().findFocus();
                for (KeyEvent e : events) {
                    (focus != null ? focus : view).dispatchKeyEvent(e);
                    idle();
                }
                break;
            case "menu":
                if (p.length == 0) {
                    m_menu = new RoboMenu(m_activity);
                    m_activity.onCreateOptionsMenu(m_menu);
                    m_activity.onPrepareOptionsMenu(m_menu);
                    for (int i = 0; i < m_menu.size(); i++) {
                        System.out.println("menu " + i + ": " + m_menu.getItem(i).getTitle());
                    }
                } else if (m_menu != null) {
                    m_activity.onOptionsItemSelected(m_menu.getItem(Integer.parseInt(p[0])));
                }
                break;
            case "intent":
                Intent intent = new Intent(p[0]);
                if (p.length > 1) {
                    intent.setData(Uri.parse(p[1]));
                }
                m_controller.pause().newIntent(intent).resume();
                break;
            case "gps":
                m_fix = new Location(LocationManager.GPS_PROVIDER);
                m_fix.setLatitude(Double.parseDouble(p[0]));
                m_fix.setLongitude(Double.parseDouble(p[1]));
                m_fix.setAccuracy(5);
                m_fixTime = 0;
                reportFix();
                break;
            case "wait":
                sleep(Long.parseLong(p[0]));
                break;
            case "shot":
                // the window as the phone shows it (the in-place editor included), cut to the app's screen
                Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                int[] at = new int[2];
                view.getLocationInWindow(at);
                canvas.translate(-at[0], -at[1]);
                m_activity.getWindow().getDecorView().draw(canvas);
                try (FileOutputStream out = new FileOutputStream(args)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("saved " + args + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
                break;
            default:
                System.out.println("commands: tap X Y, drag X1 Y1 X2 Y2, key NAME, type TEXT, menu [N], intent ACTION [URI], gps LAT LON, wait MS, shot FILE.png, quit");
        }
    }

    /**
     * The activities the app started, as the phone would start them: their intents printed; a web
     * page on the loopback address is opened (GET) as the phone's browser would, its title printed.
     */
    private void started() throws Exception {
        Intent intent;
        while ((intent = shadowOf(m_activity).getNextStartedActivity()) != null) {
            String uri = intent.getDataString();
            System.out.println("started: " + intent.getAction() + " " + uri);
            if (Intent.ACTION_VIEW.equals(intent.getAction()) && uri != null && uri.startsWith("http://127.0.0.1:")) {
                HttpURLConnection page = (HttpURLConnection) new URL(uri).openConnection();
                String html = new String(page.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                System.out.println("browser: " + page.getResponseCode() + " " + html.replaceFirst("(?s).*<title>(.*)</title>.*", "$1"));
            }
        }
    }

    private static int keyCode(String name) {
        switch (name) {
            case "back": return KeyEvent.KEYCODE_BACK;
            case "menu": return KeyEvent.KEYCODE_MENU;
            case "up": return KeyEvent.KEYCODE_DPAD_UP;
            case "down": return KeyEvent.KEYCODE_DPAD_DOWN;
            case "left": return KeyEvent.KEYCODE_DPAD_LEFT;
            case "right": return KeyEvent.KEYCODE_DPAD_RIGHT;
            case "fire": return KeyEvent.KEYCODE_DPAD_CENTER;
            default: throw new IllegalArgumentException("keys: back, menu, up, down, left, right, fire");
        }
    }

    private void key(View view, int code) {
        long now = SystemClock.uptimeMillis();
        if (!view.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0))) {
            m_activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0));
        }
        idle();
        if (!view.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0))) {
            m_activity.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0));
        }
    }

    /** A touch at a point of the app's screen, delivered through the window as the phone's touch screen does. */
    private void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        MotionEvent event = MotionEvent.obtain(now, now, action, x + at[0], y + at[1], 0);
        m_activity.getWindow().getDecorView().dispatchTouchEvent(event);
        event.recycle();
        idle();
    }

    /** Lets the app's own threads run while the main looper keeps serving them. */
    private void sleep(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            Thread.sleep(20);
            idle();
            reportFix();
        }
    }

    /** The GPS fix of the position set by command gps, once a second, as a receiver reports it. */
    private void reportFix() {
        long now = System.currentTimeMillis();
        if (m_fix != null && now - m_fixTime >= 1000) {
            m_fixTime = now;
            m_fix.setTime(now);
            shadowOf((LocationManager) m_activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(new Location(m_fix));
        }
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
    }

    private static float num(String s) {
        return Float.parseFloat(s);
    }
}
