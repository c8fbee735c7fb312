/*
 * The start: plays the host's part for the app. It starts the stand-in dispatch server on
 * 127.0.0.1 (port from -Dport, 18080 by default), sets up a device whose user has passed the
 * gate screens (permission type checked, terms agreed, an app key the stand-in holds), granted
 * each permission and kept battery optimisation off, launches Intro under Robolectric and opens
 * each screen it starts. It prints every screen opened, dialog, toast and spoken line; each line
 * of its standard input goes to the stand-in as a server packet once the app has logged in to
 * its socket. It ends when its input ends.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;

import norsaria.driver.mobileapp.R;
import norsaria.driver.mobileapp.appmain.AppCore;
import norsaria.driver.mobileapp.ui.intro.Intro;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    private static final String END = "\u0000end";
    private static final String INPUT_KEY = "standin.input";

    /**
     * Standard input is read here, outside Robolectric's sandbox (inside it the stream ends at
     * once), and handed in through a queue kept in the system properties, which both sides share.
     */
    public static void main(String[] _args) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        LinkedBlockingQueue<String> input = new LinkedBlockingQueue<>();
        System.getProperties().put(INPUT_KEY, input);
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) input.add(line);
            } catch (Exception e) {
                e.printStackTrace();
            }
            input.add(END);
        });
        reader.setDaemon(true);
        reader.start();
        org.junit.runner.Result result = JUnitCore.runClasses(StartApp.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** The device of a driver who has passed the gate screens, with the stand-in's address set. */
    public static void prepareDevice(Application _app, DispatchServer _server, String _phone) throws Exception {
        _app.getSharedPreferences("PrefData", Context.MODE_PRIVATE).edit()
                .putInt(_app.getString(R.string.key_permission_type), 1)
                .putBoolean("member_term_agree", true)
                .putString("app_key", _server.getData().getJSONArray("app_keys").getString(0))
                .putString("norsaria_url_address", "http://127.0.0.1:" + _server.getHttpPort())
                .commit();
        shadowOf(_app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        shadowOf((PowerManager) _app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(_app.getPackageName(), true);
        shadowOf((TelephonyManager) _app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number(_phone);

        // The installed package is signed, as on a device.
        Signature[] signatures = {new Signature("3082010a0282010100c3f1a2b4d5e6f708192a3b4c5d6e7f80")};
        SigningInfo signing_info = ReflectionHelpers.callConstructor(SigningInfo.class);
        shadowOf(signing_info).setSignatures(signatures);
        PackageInfo package_info = shadowOf(_app.getPackageManager()).getInternalMutablePackageInfo(_app.getPackageName());
        package_info.signatures = signatures;
        package_info.signingInfo = signing_info;
    }

    @Test
    public void run() throws Exception {
        DispatchServer server = new DispatchServer(Integer.getInteger("port", 18080), 0);
        Application app = RuntimeEnvironment.getApplication();
        prepareDevice(app, server, System.getProperty("phone", "01012345678"));

        @SuppressWarnings("unchecked")
        LinkedBlockingQueue<String> input = (LinkedBlockingQueue<String>) System.getProperties().get(INPUT_KEY);

        Intro intro = Robolectric.buildActivity(Intro.class).setup().get();
        System.out.println("screen: Intro (" + ((TextView) intro.findViewById(R.id.tv_app_version)).getText() + ")");

        Dialog last_dialog = null;
        int toast_count = 0;
        int spoken_count = 0;
        long start_at = System.currentTimeMillis();
        long end_at = Long.MAX_VALUE;
        while (System.currentTimeMillis() < end_at) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);

            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                if (next.getComponent() == null) {
                    System.out.println("screen: " + next.getAction() + " " + next.getData());
                    continue;
                }
                System.out.println("screen: " + next.getComponent().getShortClassName());
                Class<?> screen = Class.forName(next.getComponent().getClassName());
                if (android.app.Activity.class.isAssignableFrom(screen)) {
                    Robolectric.buildActivity(screen.asSubclass(android.app.Activity.class), next).setup();
                }
                if (screen.getSimpleName().equals("MainActivity")) {
                    // The device's geocoder knows the street the driver stands in.
                    Geocoder geocoder = new Geocoder(app);
                    Address address = new Address(Locale.KOREA);
                    address.setAddressLine(0, "대한민국 서울특별시 강남구 테헤란로 152");
                    address.setThoroughfare("테헤란로");
                    shadowOf(geocoder).setFromLocation(Collections.singletonList(address));
                    ReflectionHelpers.setField(AppCore.getInstance().getSyncServer(), "m_geo_coder", geocoder);
                    Location location = new Location(LocationManager.GPS_PROVIDER);
                    location.setLatitude(37.5045);
                    location.setLongitude(127.0490);
                    location.setAccuracy(8);
                    location.setTime(System.currentTimeMillis());
                    shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
                }
            }

            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog != last_dialog && dialog.isShowing()) {
                last_dialog = dialog;
                if (dialog instanceof AlertDialog) {
                    System.out.println("dialog: " + shadowOf((AlertDialog) dialog).getTitle() + " / " + shadowOf((AlertDialog) dialog).getMessage());
                }
            }
            List<Toast> toasts = shadowOf(app).getShownToasts();
            for (; toast_count < toasts.size(); toast_count++) {
                System.out.println("toast: " + ReflectionHelpers.getField(shadowOf(toasts.get(toast_count)), "text"));
            }
            if (ShadowTextToSpeech.getLastTextToSpeechInstance() != null) {
                List<String> spoken = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getSpokenTextList();
                for (; spoken_count < spoken.size(); spoken_count++) System.out.println("spoken: " + spoken.get(spoken_count));
            }

            System.out.flush();

            // Lines wait until an app has logged in to the stand-in's socket, 20 s at most.
            String line;
            while ((server.hasClient() || System.currentTimeMillis() > start_at + 20000) && (line = input.poll()) != null) {
                if (line.equals(END)) {
                    end_at = System.currentTimeMillis() + 6000;
                } else if (!line.isBlank()) {
                    server.send(line);
                }
            }
        }
        server.stop();
    }
}
