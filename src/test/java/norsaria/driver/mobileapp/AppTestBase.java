/*
 * Base for Robolectric tests that run the real app against a local DispatchServer. Each test gets
 * a fresh server and a prepared device with a set phone number, and AppCore is released
 * afterwards. Tests drive screens with launchIntro or openMain and push server packets. await
 * polls a condition while running the main looper, because the app's socket and HTTP work runs on
 * other threads. The helpers then read spoken text, toasts, the latest dialog and events caught by
 * RecordingActivity.
 */
package norsaria.driver.mobileapp;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.widget.Toast;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import norsaria.driver.mobileapp.appmain.AppCore;
import norsaria.driver.mobileapp.appmain.AppDoc;
import norsaria.driver.mobileapp.event.IAppNotify;
import norsaria.driver.mobileapp.server.ModelSyncServer;
import norsaria.driver.mobileapp.ui.base.BaseActivity;
import norsaria.driver.mobileapp.ui.intro.Intro;
import norsaria.driver.mobileapp.ui.main.MainActivity;
import standin.DispatchServer;
import standin.StartApp;

/** Runs the app against the stand-in dispatch server, as the start does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected DispatchServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        server = new DispatchServer(0, 0);
        app = RuntimeEnvironment.getApplication();
        StartApp.prepareDevice(app, server, "01012345678");
    }

    @After
    public void stopServer() {
        // Releasing AppCore first means the next test's first screen creates a new one rather than
        // reusing this test's state.
        AppCore.releaseInstance();
        server.stop();
    }

    /** Waits up to twenty seconds (a watchdog step may take ten), running the main thread's tasks meanwhile. */
    protected static void await(String _what, BooleanSupplier _condition) {
        long deadline = System.currentTimeMillis() + 20000;
        while (!_condition.getAsBoolean()) {
            assertTrue("timed out: " + _what, System.currentTimeMillis() < deadline);
            // Each pass runs 20 ms of queued main-thread work and then sleeps 20 ms of real time,
            // so background threads can move. A deadline of 20000 ms allows about 500 passes.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Runs anything the condition's last step posted, so the caller's assertions see its
        // effects.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected Intent awaitStartedActivity() {
        // The one-element array lets the lambda hand out the intent it polled.
        // getNextStartedActivity removes it from the queue, so it must be kept on the first
        // success.
        Intent[] next = new Intent[1];
        await("a screen to open", () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    protected Intro launchIntro() {
        return Robolectric.buildActivity(Intro.class).setup().get();
    }

    protected AppCore core() { return AppCore.getInstance(); }

    protected AppDoc doc() { return AppCore.getInstance().getAppDoc(); }

    protected ModelSyncServer model() { return AppCore.getInstance().getSyncServer(); }

    /** From Intro's launch to the main screen, logged in to the sync socket with its order list. */
    protected MainActivity openMain() {
        launchIntro();
        Intent main = awaitStartedActivity();
        // The intent Intro started is passed to MainActivity, so the main screen gets the same
        // extras a real start would.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        await("socket login and order list", () -> model() != null && model().isSocketLoginOK() && core().m_is_order_list_set);
        return activity;
    }

    /** Pushes a server packet and waits for its effect. */
    protected void push(String _line, String _what, BooleanSupplier _effect) {
        // A false return from send fails at once instead of waiting out await's deadline.
        assertTrue(server.send(_line));
        await(_what, _effect);
    }

    protected static List<String> spoken() {
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        return tts == null ? new ArrayList<>() : shadowOf(tts).getSpokenTextList();
    }

    protected List<String> toasts() {
        List<String> texts = new ArrayList<>();
        // The toast text is read from the shadow's private "text" field by reflection.
        for (Toast toast : shadowOf(app).getShownToasts()) texts.add(ReflectionHelpers.getField(shadowOf(toast), "text"));
        return texts;
    }

    protected static String latestDialogText() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The "title|message" form lets one string comparison check both parts. No dialog gives
        // "", which matches no expected text.
        return dialog == null ? "" : shadowOf(dialog).getTitle() + "|" + shadowOf(dialog).getMessage();
    }

    /** A screen that keeps every event AppCore hands it. */
    public static class RecordingActivity extends BaseActivity {
        public final List<Object[]> events = new ArrayList<>();

        @Override
        public void onAppNotify(APP_NOTIFY _event_type, Object _obj) {
            events.add(new Object[]{_event_type, _obj});
        }

        public Object find(IAppNotify.APP_NOTIFY _type, Class<?> _obj_type) {
            for (Object[] event : events) {
                // Returns the first match. When its object is null the event type itself is
                // returned, so a non-null result always means "seen", even for events without a
                // payload.
                if (event[0] == _type && (_obj_type == null || _obj_type.isInstance(event[1]))) return event[1] == null ? event[0] : event[1];
            }
            return null;
        }
    }

    protected RecordingActivity recordEvents() {
        RecordingActivity recorder = Robolectric.buildActivity(RecordingActivity.class).setup().get();
        // Making the recorder AppCore's current activity routes later notifications to it instead
        // of the main screen.
        core().setAppActivity(recorder);
        return recorder;
    }
}
