package com.lanvino.navigator;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sun.lwuit.Display;
import com.sun.lwuit.Form;

import dalranor.impl.AndroidView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.LooperMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.util.DataSource;

import stubs.server.StandInServer;
import stubs.server.TownData;

/**
 * The start command (README): does the host's part of a phone and no more. Starts the stand-in
 * server, points the app at it through the app properties Param-Server and Param-Help-URL (its
 * help page), builds AndroidActivity through Robolectric, keeps the main looper running and reads
 * typed commands from standard input; after each it prints the class of the form on screen. Not a test: surefire runs no
 * class of this name; start.sh runs it with JUnitCore.
 */
@RunWith(NavigatorTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi", shadows = {NavigatorLauncher.SentSms.class, NavigatorLauncher.PlayedSound.class})
@LooperMode(LooperMode.Mode.PAUSED)
public class NavigatorLauncher {

    /** The phone's radio: each SMS that the app sends is printed as it goes out. */
    @Implements(SmsManager.class)
    public static class SentSms extends ShadowSmsManager {
        @Override
        @Implementation
        protected void sendDataMessage(String to, String centre, short port, byte[] data, PendingIntent sent, PendingIntent delivered) {
            super.sendDataMessage(to, centre, port, data, sent, delivered);
            System.out.println("sms sent to " + to + " port " + port + ": " + new String(data));
        }

        @Override
        @Implementation
        protected void sendTextMessage(String to, String centre, String text, PendingIntent sent, PendingIntent delivered) {
            super.sendTextMessage(to, centre, text, sent, delivered);
            System.out.println("sms sent to " + to + ": " + text);
        }
    }

    /**
     * The phone's speaker: each sound that the app starts playing is printed by the titles of its
     * tracks (the ID3 titles in the data, one a sound); it plays for as long as its data lasts at
     * 32 kbit/s.
     */
    @Implements(MediaPlayer.class)
    public static class PlayedSound extends ShadowMediaPlayer {
        private byte[] m_data;

        @Override
        @Implementation
        protected void setDataSource(String path) throws IOException {
            m_data = Files.readAllBytes(Paths.get(path));
            addMediaInfo(DataSource.toDataSource(path), new MediaInfo(m_data.length / 4, 0));
            super.setDataSource(path);
        }

        @Override
        @Implementation
        protected void start() {
            super.start();
            StringBuilder titles = new StringBuilder();
            String text = new String(m_data, StandardCharsets.ISO_8859_1);
            for (int at = text.indexOf("TIT2"); at >= 0 && at + 11 <= m_data.length; at = text.indexOf("TIT2", at + 4)) {
                int size = ByteBuffer.wrap(m_data, at + 4, 4).getInt();
                titles.append(' ').append(new String(m_data, at + 11, Math.min(size - 1, m_data.length - at - 11), StandardCharsets.ISO_8859_1));
            }
            System.out.println("sound played:" + (titles.length() > 0 ? titles : " " + m_data.length + " bytes"));
        }
    }

    private ActivityController<AndroidActivity> m_controller;
    private AndroidActivity m_activity;
    private Menu m_menu;
    /** The phone's position (command gps): its GPS receiver reports it once a second. */
    private Location m_fix;
    private long m_fixTime;
    /** The page the in-app web view showed last (printed when it changes). */
    private String m_page;

    @Test
    public void run() throws Exception {
        StandInServer server = new StandInServer(TownData.load(Paths.get(System.getProperty("navigator.data", "stubs/server/data/town.txt"))));
        // a phone kept between starts (navigator.phone) keeps the server address the app stored: the stand-in's port is kept beside its storage;
        // else the port navigator.serverPort names, else the port that the bundled web widgets name (README), else any free one
        String phone = System.getProperty("navigator.phone");
        Path port = phone == null ? null : Paths.get(phone, "stand-in.port");
        try {
            server.start(port != null && Files.exists(port) ? Integer.parseInt(Files.readString(port).trim()) : Integer.getInteger("navigator.serverPort", 8080));
        } catch (BindException e) {
            server.start(0);
        }
        if (port != null) {
            Files.createDirectories(port.getParent());
            Files.writeString(port, String.valueOf(server.getPort()));
        }
        System.setProperty("Param-Server", "http://127.0.0.1:" + server.getPort() + "/");
        System.setProperty("Param-Help-URL", server.address() + "help.html");
        System.out.println("stand-in server on 127.0.0.1:" + server.getPort());

        // a phone with its storage mounted: the map's files go there (else startup error 1902); downloads go to its Download folder
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        new File(Environment.getExternalStorageDirectory(), Environment.DIRECTORY_DOWNLOADS).mkdirs();
        // the phone's storage kept between starts (navigator.phone=DIR): the app's files come from DIR and go back at quit
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        if (phone != null) {
            copy(Paths.get(phone), files.toPath());
        }
        // the phone's messages app, which takes shared text: the share chooser offers it
        ComponentName messages = new ComponentName("com.android.messaging", "com.android.messaging.ShareActivity");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(messages);
        IntentFilter text = new IntentFilter(Intent.ACTION_SEND);
        text.addDataType("text/plain");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(messages, text);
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
            // what the phone shows outside the app's screen: its alert dialogs, the pages of its web views
            AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
            if (alert != null && alert.isShowing()) {
                System.out.println("android dialog: " + shadowOf(alert).getMessage());
            }
            reportOpened(m_activity.getWindow().getDecorView());
            // the app quit (its MIDlet's notifyDestroyed finishes the activity): the phone closes it
            if (m_activity.isFinishing()) {
                System.out.println("app quit");
                break;
            }
        }
        server.stop();
        if (phone != null) {
            copy(files.toPath(), Paths.get(phone));
        }
        System.exit(0);
    }

    /** The files of folder from into folder to (made when missing). */
    private static void copy(Path from, Path to) throws IOException {
        if (!Files.isDirectory(from)) {
            return;
        }
        try (Stream<Path> all = Files.walk(from)) {
            for (Path p : (Iterable<Path>) all::iterator) {
                Path dest = to.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(dest);
                } else {
                    Files.copy(p, dest, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    private void perform(String command, String args) throws Exception {
        String[] p = args.isEmpty() ? new String[0] : args.split("\\s+");
        View view = AndroidView.createInstance(m_activity);
        switch (command) {
            case "tap":
                touch(view, MotionEvent.ACTION_DOWN, num(p[0]), num(p[1]));
                // a finger rests on the screen a moment: what the press set going (an edit ending) runs before the release
                sleep(100);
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
                        // an item's icon by its colour (placeholder art: one colour a state)
                        Drawable icon = m_menu.getItem(i).getIcon();
                        Bitmap b = icon instanceof BitmapDrawable ? ((BitmapDrawable) icon).getBitmap() : null;
                        System.out.println("menu " + i + ": " + m_menu.getItem(i).getTitle() + (b == null ? "" : String.format(" (icon #%06x)", b.getPixel(b.getWidth() / 2, b.getHeight() / 2) & 0xffffff)));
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
                // an intent the app starts for itself (geo: to NAVIGATE): singleTask, handed over the same way
                Intent own = shadowOf(m_activity).peekNextStartedActivity();
                if (own != null && own.getComponent() != null && own.getComponent().getClassName().equals(AndroidActivity.class.getName())) {
                    m_controller.pause().newIntent(shadowOf(m_activity).getNextStartedActivity()).resume();
                }
                break;
            case "sms":
                String[] sms = args.split("\\s+", 3);
                AppSession.receiveSms(m_activity.getApplicationContext(), sms[0], Integer.parseInt(sms[1]), sms[2].replace("\\n", "\n"));
                break;
            case "gps":
                m_fix = new Location(LocationManager.GPS_PROVIDER);
                m_fix.setLatitude(Double.parseDouble(p[0]));
                m_fix.setLongitude(Double.parseDouble(p[1]));
                m_fix.setAccuracy(5);
                if (p.length > 3) {
                    // speed (km/h) and bearing (degrees from north), as a moving receiver reports them
                    m_fix.setSpeed(Float.parseFloat(p[2]) / 3.6f);
                    m_fix.setBearing(Float.parseFloat(p[3]));
                }
                m_fixTime = 0;
                reportFix();
                break;
            case "wait":
                sleep(Long.parseLong(p[0]));
                break;
            case "shot":
                Bitmap bitmap = shot(m_activity);
                try (FileOutputStream out = new FileOutputStream(args)) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("saved " + args + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
                break;
            default:
                System.out.println("commands: tap X Y, drag X1 Y1 X2 Y2, key NAME, type TEXT, menu [N], intent ACTION [URI], sms NUMBER PORT TEXT, gps LAT LON [KMH BEARING], wait MS, shot FILE.png, quit");
        }
    }

    /**
     * The activities the app started, as the phone would start them: their intents printed; a web
     * page on the loopback address is opened (GET) as the phone's browser would, its title printed.
     */
    private void started() throws Exception {
        for (Intent intent; (intent = shadowOf(m_activity).getNextStartedActivity()) != null; ) {
            String uri = intent.getDataString();
            System.out.println("started: " + intent + (uri == null ? "" : " " + uri));
            Intent offered = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (offered != null) {
                // a chooser: the intent it offers the phone's apps, with its subject and text
                System.out.println("  offers: " + offered + " subject: " + offered.getStringExtra(Intent.EXTRA_SUBJECT) + " text: " + offered.getStringExtra(Intent.EXTRA_TEXT));
            }
            if (Intent.ACTION_VIEW.equals(intent.getAction()) && uri != null && uri.startsWith("http://127.0.0.1:")) {
                try {
                    HttpURLConnection page = (HttpURLConnection) new URL(uri).openConnection();
                    String type = String.valueOf(page.getContentType());
                    String html = type.startsWith("text/html") ? new String(page.getInputStream().readAllBytes(), StandardCharsets.UTF_8) : "";
                    System.out.println("browser: " + page.getResponseCode() + " " + (html.isEmpty() ? type : html.replaceFirst("(?s).*<title>(.*)</title>.*", "$1")));
                } catch (IOException e) {
                    // the page could not be had (nothing answers on its port): the browser shows why, the app goes on
                    System.out.println("browser: " + uri + " can't be reached: " + e);
                }
            }
        }
    }

    /** The window as the phone shows it (the in-place editor included), cut to the app's screen. */
    static Bitmap shot(AndroidActivity activity) {
        View view = AndroidView.createInstance(activity);
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        int[] at = new int[2];
        view.getLocationInWindow(at);
        canvas.translate(-at[0], -at[1]);
        activity.getWindow().getDecorView().draw(canvas);
        return bitmap;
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

    /** What the phone shows beside the app's screen: the in-app web view's page. */
    private void reportOpened(View view) {
        if (view instanceof WebView && view.isShown()) {
            String page = shadowOf((WebView) view).getLastLoadedUrl();
            if (page != null && !page.equals(m_page)) {
                m_page = page;
                System.out.println("web view: " + page);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                reportOpened(((ViewGroup) view).getChildAt(i));
            }
        }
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
