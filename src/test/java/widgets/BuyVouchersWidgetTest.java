package widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanvino.navigator.AppSession;
import com.lanvino.navigator.NavigatorTestRunner;
import com.sun.lwuit.Component;
import com.sun.lwuit.Form;
import com.sun.lwuit.Label;
import com.sun.lwuit.list.ListModel;
import com.welrevia.dalranor.ScreenManager;
import com.welrevia.dalranor.TMDialog;
import com.welrevia.dalranor.touch.controls.TMList;

import inca.app.protocol.RegisterPackage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.LooperMode;

/**
 * Buy vouchers: the home screen's Store folder holds the widget; its teaser's Continue
 * asks for the package that the vouchers activate (SELECTED_PACKAGES), which the store lists
 * alone.
 */
@RunWith(NavigatorTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
@LooperMode(LooperMode.Mode.PAUSED)
public class BuyVouchersWidgetTest {

    @Test
    public void buyVouchersListsThePackageOfTheVouchers() throws Exception {
        AppSession app = AppSession.start();
        try {
            app.home();
            // `tapText` waits up to 5000 ms for the text and reports whether it tapped it.
            assertTrue(app.tapText("Store", 5000));
            assertTrue(app.tapText("Buy vouchers", 5000));
            // the teaser's Continue, once its dialog is laid out
            Component yes = null;
            // Up to 250 rounds of 20 ms idle, about 5 seconds. The loop stops once Continue is
            // found with a width above zero, which means the dialog has been laid out.
            for (int i = 0; i < 250 && (yes == null || yes.getWidth() == 0); i++) {
                app.idle(20);
                // The current dialog may still be null while the teaser opens, so each round looks
                // again.
                TMDialog teaser = ScreenManager.getCurrentDialog();
                // Finds the label whose text is exactly "Continue" in the dialog's component tree.
                yes = teaser == null ? null : AppSession.component(teaser, k -> k instanceof Label && "Continue".equals(((Label) k).getText()));
            }
            app.tap(yes);
            // Waits up to 10 seconds for the form with this name.
            Form store = app.waitForForm("PackagesListScreen", 10000);
            assertNotNull(app.waitForText("Navigation packages", 10000));
            // the monthly package alone, unbought
            ListModel packages = ((TMList) AppSession.component(store, k -> k instanceof TMList)).getModel();
            assertEquals(1, packages.getSize());
            assertEquals(101, ((RegisterPackage) packages.getItemAt(0)).m_ID);
            // `m_isChecked` false means the package is listed but not yet bought.
            assertFalse(((RegisterPackage) packages.getItemAt(0)).m_isChecked);
        } finally {
            app.stop();
        }
    }
}
