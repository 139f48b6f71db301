/*
 * Walks from the home screen's vouchers widget to a place's voucher and reads screens back as
 * text. texts flattens a component tree into one line per label or text area, and redeem drives
 * the code dialog and polls until its answer shows. Each assertion passes the gathered text as its
 * message, so a failing run prints what the screen held.
 */
package inca.app.gui.touch.screens.vouchers;

import static org.junit.Assert.assertTrue;

import com.lanvino.navigator.AppSession;
import com.lanvino.navigator.NavigatorTestRunner;
import com.lanvino.navigator.OptionsMenu;
import com.sun.lwuit.Component;
import com.sun.lwuit.Container;
import com.sun.lwuit.Display;
import com.sun.lwuit.Label;
import com.sun.lwuit.TextArea;
import com.welrevia.dalranor.ScreenManager;

import inca.app.gui.touch.screens.search.SearchScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

/**
 * The vouchers widget's food category lists the stand-in's voucher places; the first
 * one's voucher template shows its voucher (VoucherDetailsScreen) and redeems it: a wrong code is
 * refused, the shop's code accepted.
 */
@RunWith(NavigatorTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
@LooperMode(LooperMode.Mode.PAUSED)
public class VouchersTest {

    @Test
    public void aVoucherIsRedeemedWithTheShopsCodeOnly() throws Exception {
        AppSession app = AppSession.start();
        try {
            app.home();
            app.tap(137, 85);
            app.waitForForm("VoucherSearchScreen", 5000);
            app.tapText("Food and drink", 5000);
            // its three places and the row that shows them on the map, Almond Cafe first
            SearchScreen results = (SearchScreen) app.waitForForm("SearchScreen", 10000);
            // Rows arrive after the screen opens; this polls up to 200 times 50 ms for four rows
            // and then goes on either way.
            for (int i = 0; i < 200 && results.getModel().getSize() < 4; i++) {
                app.idle(50);
            }
            app.tap(150, 90);
            app.waitForForm("LocationDetailsScreen", 10000);
            app.tapText("Voucher", 5000);
            String voucher = texts(app.waitForForm("VoucherDetailsScreen", 5000));
            assertTrue(voucher, voucher.contains("Almond Cafe") && voucher.contains("4410270404"));
            OptionsMenu.back(app);
            app.waitForForm("LocationDetailsScreen", 5000);
            String refused = redeem(app, "WRONG1");
            assertTrue(refused, refused.contains("Wrong code \"WRONG1\""));
            app.tap(180, 314);
            String accepted = redeem(app, "almond7");
            assertTrue(accepted, accepted.contains("Voucher redeemed, reference 7001."));
            app.tap(180, 314);
            String details = texts(Display.getInstance().getCurrent());
            // Because texts ends every text with a newline, "Redeem\n" matches only a component
            // whose whole text is Redeem. So the "Redeemed, reference" line is not taken for the
            // button.
            assertTrue(details, details.contains("Redeemed, reference 7001") && !details.contains("Redeem\n"));
        } finally {
            app.stop();
        }
    }

    /** Redeem, the code typed into the code dialog, OK; the answer's dialog. */
    private static String redeem(AppSession app, String code) throws InterruptedException {
        app.tapText("Redeem", 5000);
        // If the dialog never opens, the taps below still run and the answer loop ends after 10 s
        // with an empty string.
        for (int i = 0; i < 100 && ScreenManager.getCurrentDialog() == null; i++) {
            app.idle(50);
        }
        app.edit(180, 295, code);
        app.tap(180, 262);
        app.tap(105, 333);
        long end = System.currentTimeMillis() + 10000;
        String shown = "";
        // The refusal quotes the code and the acceptance carries a reference; an open dialog
        // showing neither keeps the loop going.
        while (!shown.contains("code \"") && !shown.contains("reference") && System.currentTimeMillis() < end) {
            app.idle(100);
            shown = ScreenManager.getCurrentDialog() == null ? "" : texts(ScreenManager.getCurrentDialog());
        }
        return shown;
    }

    private static String texts(Component c) {
        // Components other than labels and text areas add nothing themselves, but containers are
        // still descended into, depth first in child order.
        String s = c instanceof Label ? ((Label) c).getText() + "\n" : c instanceof TextArea ? ((TextArea) c).getText() + "\n" : "";
        for (int i = 0; c instanceof Container && i < ((Container) c).getComponentCount(); i++) {
            s += texts(((Container) c).getComponentAt(i));
        }
        return s;
    }
}
