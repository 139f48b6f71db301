package com.lanvino.navigator;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;

import dalranor.impl.AndroidView;

import org.robolectric.fakes.RoboMenu;

/** Test support: the options menu (the phone's menu key) and the back key. */
public final class OptionsMenu {

    private OptionsMenu() {
    }

    public static void pick(AppSession app, String title) throws InterruptedException {
        AndroidActivity activity = app.m_controller.get();
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (title.contentEquals(item.getTitle())) {
                activity.onOptionsItemSelected(item);
                app.idle(300);
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /** My profiles, once its buttons are shown and its loading dialog (a second at least) is gone. */
    public static void profiles(AppSession app) throws InterruptedException {
        pick(app, "My profiles");
        app.waitForText("Community", 10000);
        app.waitForTextGone("Looking up your location...", 5000);
    }

    /** The phone's back key, pressed and released. */
    public static void back(AppSession app) throws InterruptedException {
        View view = AndroidView.createInstance(app.m_controller.get());
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            long now = SystemClock.uptimeMillis();
            KeyEvent event = new KeyEvent(now, now, action, KeyEvent.KEYCODE_BACK, 0);
            if (!view.dispatchKeyEvent(event)) {
                app.m_controller.get().dispatchKeyEvent(event);
            }
            app.idle(100);
        }
        app.idle(300);
    }
}
