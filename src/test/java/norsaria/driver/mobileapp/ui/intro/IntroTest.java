/*
 * Drives the Intro launch flow against the local server: launch checks, permission and battery
 * dialogs, phone number lookup, login replies, and the screen started next. Each test sets the
 * phone number, through the telephony shadow, that leads to the server reply it checks. Tests then
 * wait for the next started activity or dialog. Screens are compared by short class name, and view
 * or settings intents by action and data. A null AppCore.getInstance() shows that an exit path
 * released the app core.
 */
package norsaria.driver.mobileapp.ui.intro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import java.lang.reflect.Proxy;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import norsaria.driver.mobileapp.AppTestBase;
import norsaria.driver.mobileapp.R;
import norsaria.driver.mobileapp.appmain.AppCore;

public class IntroTest extends AppTestBase {
    /**
     * The "PrefData" preference file holds the flags the Intro reads: permission type, terms
     * agreement, app key, stored phone number, base URL and the battery opt-out.
     */
    private SharedPreferences prefs() { return app.getSharedPreferences("PrefData", Context.MODE_PRIVATE); }

    private void phone(String _number) {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number(_number);
    }

    private void batteryIgnored(boolean _is_ignored) {
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), _is_ignored);
    }

    private String awaitScreen() {
        Intent next = awaitStartedActivity();
        // An intent with a component becomes its short class name. An implicit intent becomes its
        // action, a space and its data, which is how settings requests and browser openings are
        // compared.
        return next.getComponent() == null ? next.getAction() + " " + next.getData() : next.getComponent().getShortClassName();
    }

    private AlertDialog awaitDialog(String _text) {
        // Both the text and isShowing are checked because the latest dialog can be an earlier one
        // that was already dismissed.
        await("dialog " + _text, () -> latestDialogText().contains(_text) && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void clickOk(AlertDialog _dialog) {
        _dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work the click posted before the caller's next
        // assertion.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private long logins() {
        // Counts HTTP login requests, so a second login from a recreated Intro would show up.
        return server.received.stream().filter(line -> line.startsWith("driver/login ")).count();
    }

    @Test
    public void launchShowsVersionAppliesSkinAndReachesMainWithEmptyPools() {
        Intro intro = launchIntro();
        assertEquals("버전 1.79.1", ((TextView) intro.findViewById(R.id.tv_app_version)).getText().toString());
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        assertEquals(".ui.main.MainActivity", awaitScreen());
        assertEquals(101, doc().mLoginInfoHttp.driver_key);
        // A fresh launch reaches main with empty pools and an event time of 0.
        assertTrue(doc().mRecvOrderPool.getCount() == 0 && doc().mCompanyBaechaOrders.isEmpty() && core().getEventDateTime() == 0);
        await("Intro to finish", intro::isFinishing);
    }

    @Test
    public void skinOtherThanDeviceModeLaunchesOnce() {
        // The device is put in night mode while the skin stays light. Intro must be created only
        // once, log in only once and start nothing after main. The two idle seconds give any
        // delayed restart a chance to appear.
        RuntimeEnvironment.setQualifiers("+night");
        int[] created = new int[1];
        app.registerActivityLifecycleCallbacks((Application.ActivityLifecycleCallbacks) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{Application.ActivityLifecycleCallbacks.class}, (proxy, method, args) -> {
                    // The proxy counts only onActivityCreated calls for Intro, and returns null
                    // for every callback since all of them return void.
                    if (method.getName().equals("onActivityCreated") && args[0] instanceof Intro) created[0]++;
                    return null;
                }));
        launchIntro();
        assertEquals(".ui.main.MainActivity", awaitScreen());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(1, created[0]);
        assertEquals(1, logins());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void callerOutsideWhiteListIsRecorded() {
        // A referrer package outside the allowed list is recorded. The second launch, with a
        // package on the list, resets it to an empty string.
        Intent intent = new Intent(app, Intro.class).putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://com.example.caller"));
        Robolectric.buildActivity(Intro.class, intent).setup();
        assertEquals("com.example.caller", doc().mExternalPackageName);

        intent.putExtra(Intent.EXTRA_REFERRER, Uri.parse("android-app://com.kismobile"));
        Robolectric.buildActivity(Intro.class, intent).setup();
        assertEquals("", doc().mExternalPackageName);
    }

    @Test
    public void permissionTypeGate() {
        // Permission type 0 sends the user to the permission screen. Relaunching with
        // key_is_permission set skips that gate and goes on to main.
        prefs().edit().putInt(app.getString(R.string.key_permission_type), 0).commit();
        launchIntro();
        assertEquals(".ui.PermissionCheckActivity", awaitScreen());

        Intent back = new Intent(app, Intro.class).putExtra(app.getString(R.string.key_is_permission), true);
        Robolectric.buildActivity(Intro.class, back).setup();
        assertEquals(".ui.main.MainActivity", awaitScreen());
    }

    @Test
    public void batteryDialogOkAsksTheSystemAndChecksAgain() {
        batteryIgnored(false);
        Intro intro = launchIntro();
        clickOk(awaitDialog(app.getString(R.string.text_msg_battery)));
        // OK on the battery dialog starts the system request with a package: URI, for a result.
        // When the result returns, the Intro checks again and, now ignored, goes to main.
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS + " package:" + app.getPackageName(), awaitScreen());
        ShadowActivity.IntentForResult request = shadowOf(intro).getNextStartedActivityForResult();
        assertEquals(Intro.RESULT_REQ_BATTERY_WHITE_LIST, request.requestCode);

        batteryIgnored(true);
        shadowOf(intro).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertEquals(".ui.main.MainActivity", awaitScreen());
    }

    @Test
    public void batteryDialogCancelStoresOptOutAndLaterLaunchesGoOnOnce() {
        batteryIgnored(false);
        launchIntro();
        // Cancelling stores white_list_gone=1. After the core is released, a second launch logs in
        // again without showing the dialog, so the latest dialog is still the old, dismissed one.
        awaitDialog(app.getString(R.string.text_msg_battery)).cancel();
        assertEquals(".ui.main.MainActivity", awaitScreen());
        assertEquals(1, prefs().getInt("white_list_gone", 0));
        assertEquals(1, logins());

        AppCore.releaseInstance();
        launchIntro();
        assertEquals(".ui.main.MainActivity", awaitScreen());
        assertEquals(2, logins());
        assertTrue(latestDialogText().contains(app.getString(R.string.text_msg_battery))
                && !ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void phoneNumberPermissionWithRationaleAndStoredFallback() {
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_NUMBERS);
        // With a rationale due, the explanation dialog comes before the request. When the grant
        // arrives and the line number is empty, the stored phoneNum is used, and the server
        // answers with the company choice.
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_NUMBERS, true);
        Intro intro = launchIntro();
        clickOk(awaitDialog(app.getString(R.string.permission_alert_phone_number)));
        assertEquals(Intro.RESULT_REQ_PHONE_NUMBERS, shadowOf(intro).getLastRequestedPermission().requestCode);

        phone("");
        prefs().edit().putString("phoneNum", "01022223333").commit();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_NUMBERS);
        intro.onRequestPermissionsResult(Intro.RESULT_REQ_PHONE_NUMBERS, new String[]{Manifest.permission.READ_PHONE_NUMBERS}, new int[]{0});
        awaitDialog(app.getString(R.string.select_user_company));
    }

    @Test
    public void deniedPhonePermissionIsNotAskedAgainByTheStepOrTheServersNoPhoneReply() {
        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_NUMBERS);
        phone("");
        Intro intro = launchIntro();
        await("phone permission asked", () -> shadowOf(intro).getLastRequestedPermission() != null);
        Object asked = shadowOf(intro).getLastRequestedPermission();

        // A denial (-1) toasts an error and the login goes ahead without a number. The same
        // request object after the reply shows that nothing asked for the permission again.
        intro.onRequestPermissionsResult(Intro.RESULT_REQ_PHONE_NUMBERS, new String[]{Manifest.permission.READ_PHONE_NUMBERS}, new int[]{-1});
        assertTrue(toasts().contains(app.getString(R.string.permission_error_phone_number)));
        await("login without a number", () -> logins() == 1);
        // A wall-clock second passes so that the server's no-phone reply has been handled before
        // the last check.
        long settled = System.currentTimeMillis() + 1000;
        await("the no-phone reply", () -> System.currentTimeMillis() > settled);
        assertSame(asked, shadowOf(intro).getLastRequestedPermission());
    }

    @Test
    public void backgroundLocationRationaleAndLoginFlags() {
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_BACKGROUND_LOCATION, true);
        Intro intro = launchIntro();
        clickOk(awaitDialog(app.getString(R.string.permission_check_04)));
        assertEquals(Intro.RESULT_REQ_BACKGROUND_LOCATION, shadowOf(intro).getLastRequestedPermission().requestCode);

        // Consumes the intent started by the permission request, so the later awaitScreen reads
        // the main screen.
        awaitScreen();
        intro.onRequestPermissionsResult(Intro.RESULT_REQ_BACKGROUND_LOCATION, new String[]{Manifest.permission.ACCESS_BACKGROUND_LOCATION}, new int[]{-1});
        assertTrue(toasts().contains(app.getString(R.string.permission_error_background_locate)));
        assertEquals(".ui.main.MainActivity", awaitScreen());
        // With background location denied, the login request carries login_flag=6.
        assertTrue(server.received.stream().anyMatch(line -> line.startsWith("driver/login ") && line.contains("login_flag=6")));
    }

    @Test
    public void termsThenAppKeyGates() {
        // The terms gate comes first. Only after agreement does an empty app_key lead to the app
        // key screen.
        prefs().edit().putBoolean("member_term_agree", false).commit();
        launchIntro();
        assertEquals(".ui.TermActivity", awaitScreen());

        prefs().edit().putBoolean("member_term_agree", true).putString("app_key", "").commit();
        launchIntro();
        assertEquals(".ui.IntroLoadAppKeyActivity", awaitScreen());
    }

    @Test
    public void companyDialogPickLogsInWithThatCompany() {
        phone("01022223333");
        launchIntro();
        AlertDialog dialog = awaitDialog(app.getString(R.string.select_user_company));
        ListView list = dialog.findViewById(R.id.lvw_item);
        // Clicking position 1 picks the second company in the list, whose id 12 is then used for
        // the login.
        list.performItemClick(null, 1, list.getAdapter().getItemId(1));
        assertEquals(".ui.main.MainActivity", awaitScreen());
        assertEquals(12, doc().mLoginInfoHttp.company_id);
    }

    @Test
    public void unknownPhoneOpensPhoneInputAndNoPhoneAsksPermission() {
        // A number the server does not know opens phone input. An empty number instead requests
        // the phone permission.
        phone("01000000000");
        launchIntro();
        assertEquals(".ui.PhonenumInputActivity", awaitScreen());

        phone("");
        Intro intro = launchIntro();
        await("phone permission asked", () -> shadowOf(intro).getLastRequestedPermission() != null);
        assertEquals(Intro.RESULT_REQ_PHONE_NUMBERS, shadowOf(intro).getLastRequestedPermission().requestCode);
    }

    @Test
    public void oldVersionShowsUpdateThatOpensTheDownload() {
        phone("01044445555");
        launchIntro();
        // OK on the update dialog opens the download through a view intent.
        clickOk(awaitDialog("새 버전"));
        assertEquals(Intent.ACTION_VIEW + " http://127.0.0.1:18080/download/driver-1.80.0.apk", awaitScreen());
    }

    @Test
    public void newBaseUrlIsSavedBeforeMain() {
        phone("01099990000");
        launchIntro();
        assertEquals(".ui.main.MainActivity", awaitScreen());
        // The base URL the server returns is stored before main starts.
        assertEquals("http://localhost:" + server.getHttpPort(), prefs().getString("norsaria_url_address", ""));
    }

    @Test
    public void closeOrderExitsAndReleases() {
        phone("01088889999");
        Intro intro = launchIntro();
        // This reply finishes Intro on its own and releases the core.
        await("exit", intro::isFinishing);
        assertNull(AppCore.getInstance());
    }

    @Test
    public void safetyTrainingWithMessageAndWithout() {
        phone("01055556666");
        launchIntro();
        // With a message, a dialog comes first, and its OK starts the safety screen with user id
        // 105. Without a message, the screen starts directly.
        clickOk(awaitDialog("안전보건"));
        Intent safety = awaitStartedActivity();
        assertEquals(".ui.SafetyAndHealthActivity", safety.getComponent().getShortClassName());
        assertEquals(105, safety.getIntExtra(app.getString(R.string.key_user_id), 0));

        phone("01066667777");
        launchIntro();
        assertEquals(".ui.SafetyAndHealthActivity", awaitScreen());
    }

    @Test
    public void refusedLoginOkExits() {
        phone("01033334444");
        Intro intro = launchIntro();
        // OK on the refusal dialog finishes Intro and releases the core.
        clickOk(awaitDialog("운행이 정지된"));
        assertTrue(intro.isFinishing());
        assertNull(AppCore.getInstance());
    }

    @Test
    public void firstPageOpensAsStartActivity() {
        phone("01077778888");
        launchIntro();
        assertEquals(Intent.ACTION_VIEW + " http://127.0.0.1:18080/notice/first", awaitScreen());
    }

    @Test
    public void unreachableServerShowsMessage() {
        // With the server stopped, the login cannot connect, and the connect error dialog appears.
        server.stop();
        launchIntro();
        awaitDialog(app.getString(R.string.error_server_connect));
    }

    @Test
    public void backKeyExitsAndReleases() {
        Intro intro = launchIntro();
        // Back finishes Intro at once and releases the core.
        intro.onBackPressed();
        assertTrue(intro.isFinishing());
        assertNull(AppCore.getInstance());
    }
}
