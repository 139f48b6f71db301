/*
 * TestActivity names TestMidlet through `getFullApplicationPath`. Robolectric then drives the
 * activity's lifecycle, and each call the activity makes on the MIDlet is appended to a shared
 * log. The second test checks that `notifyDestroyed` on the MIDlet finishes the activity.
 */
package javax.microedition.midlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.welrevia.android.AbstractMIDLetActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.lanvino.navigator.NavigatorTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The MIDlet is driven by the lifecycle of its AbstractMIDLetActivity. */
@RunWith(NavigatorTestRunner.class)
public class MIDletTest {

    public static class TestMidlet extends MIDlet {
        /**
         * Static, because the activity creates the MIDlet itself. The first test clears it before
         * use.
         */
        static StringBuilder s_calls = new StringBuilder();

        protected void startApp() {
            s_calls.append("start ");
        }

        protected void pauseApp() {
            s_calls.append("pause ");
        }

        protected void destroyApp(boolean unconditional) {
            s_calls.append("destroy " + unconditional);
        }
    }

    public static class TestActivity extends AbstractMIDLetActivity {
        public String getFullApplicationPath() {
            return TestMidlet.class.getName();
        }

        public View getView(Activity activity) {
            return new View(activity);
        }
    }

    @Test
    public void activityStartsPausesAndDestroysTheMidlet() {
        TestMidlet.s_calls.setLength(0);
        // `setup` creates, starts and resumes the activity, which gives the first "start ".
        ActivityController<TestActivity> controller = Robolectric.buildActivity(TestActivity.class).setup();
        // Each pause calls `pauseApp` and the resume calls `startApp` again.
        controller.pause().resume().pause();
        controller.stop().destroy();
        // Trace: setup gives start, pause gives pause, resume gives start, pause gives pause, and
        // destroy calls `destroyApp(true)`.
        assertEquals("start pause start pause destroy true", TestMidlet.s_calls.toString());
    }

    @Test
    public void notifyDestroyedFinishesTheActivity() {
        ActivityController<TestActivity> controller = Robolectric.buildActivity(TestActivity.class).setup();
        // `DEFAULT_ACTIVITY` is pointed at this activity before `notifyDestroyed` is called.
        MIDlet.DEFAULT_ACTIVITY = controller.get();
        controller.get().getMIDLet().notifyDestroyed();
        assertTrue(controller.get().isFinishing());
        // Takes the finishing activity through the rest of its lifecycle.
        controller.pause().stop().destroy();
    }
}
