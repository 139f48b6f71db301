/*
 * Checks the notification services against the record store "Inca_notifications". The first test
 * seeds the store with one record whose timestamp lies a day past the first reminder's interval.
 * It then starts the reminder service and polls the notification manager for notification id 1,
 * expecting its ticker to be the first reminder text. The second test starts the other service and
 * then deletes the store, which only works once the service has closed it.
 */
package com.lanvino.navigator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;


import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The reminder service reads its intervals and texts from the app's resources. */
@RunWith(NavigatorTestRunner.class)
public class NotificationReminderTest {

    @Test
    public void postsTheFirstReminderOnceItsDaysHavePassed() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MIDlet.DEFAULT_ACTIVITY = app;
        int days = app.getResources().getInteger(R.integer.notification_days_first);
        // the first start was recorded longer ago than the first reminder's days; no login yet
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The record is 12 bytes: this 4-byte int, then the 8-byte long, both big-endian as
        // DataOutputStream writes them.
        out.writeInt(0);
        // The 24L makes the product a long, so day counts cannot overflow int; with days = 7 the
        // start lies 8 × 86,400,000 = 691,200,000 ms back.
        out.writeLong(System.currentTimeMillis() - (days + 1) * 24L * 60 * 60 * 1000);
        // The true argument creates the store if it does not exist yet.
        RecordStore store = RecordStore.openRecordStore("Inca_notifications", true);
        store.addRecord(bytes.toByteArray(), 0, bytes.size());
        store.closeRecordStore();

        // Flags 0 and start id 1, as the system would pass for a first start.
        Robolectric.buildService(NotificationReminder.NotificationService.class).create().startCommand(0, 1);

        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification posted = null;
        // The notification appears some time after the start command returns, so the loop polls up
        // to 100 times at 20 ms, about two seconds, and stops at the first hit.
        for (int i = 0; i < 100 && posted == null; i++) {
            Thread.sleep(20);
            posted = shadowOf(manager).getNotification(1);
        }
        assertNotNull(posted);
        // The ticker text is a CharSequence, and String.valueOf turns it into a String for the
        // comparison.
        assertEquals(app.getString(R.string.first_msg), String.valueOf(posted.tickerText));
    }

    /** The legacy boot service (Notification) leaves its store closed after the first start. */
    @Test
    public void legacyServiceClosesItsStoreAfterTheFirstStart() throws Exception {
        MIDlet.DEFAULT_ACTIVITY = RuntimeEnvironment.getApplication();

        // The full name is needed because android.app.Notification is imported under the same
        // simple name.
        Robolectric.buildService(com.lanvino.navigator.Notification.NotificationService.class).create().startCommand(0, 1);

        // an open store is not deleted
        RecordStore.deleteRecordStore("Inca_notifications");
    }
}
