/*
 * Exercises AppCore's background services end to end, from openMain onwards. It covers location
 * reports, socket loss and reconnection, repeated alerts for unconfirmed orders, shutdown when the
 * main screen goes, and how state and message packets land in the document. Every assertion reads
 * what the server received through count, or what the app stored, spoke, showed or notified
 * through the base-class helpers.
 */
package norsaria.driver.mobileapp.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import norsaria.driver.mobileapp.AppTestBase;
import norsaria.driver.mobileapp.R;
import norsaria.driver.mobileapp.appmain.AppCore;
import norsaria.driver.mobileapp.event.IAppNotify.APP_NOTIFY;
import norsaria.driver.mobileapp.object.ObjLoginInfoHttp;
import norsaria.driver.mobileapp.ui.main.MainActivity;

/** The watchdog and the packets that end in AppCore's services. */
public class CoreServicesTest extends AppTestBase {
    private long count(String _start) {
        // Counts received lines by prefix, so the same report sent twice counts 2.
        return server.received.stream().filter(line -> line.startsWith(_start)).count();
    }

    private void moveTo(double _latitude, double _longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(_latitude);
        location.setLongitude(_longitude);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
    }

    @Test
    public void locationReportEveryFiveSecondsOnlyWhenMoved() {
        moveTo(37.5, 127.0);
        openMain();
        // Reports put longitude in x and latitude in y: moveTo(37.5, 127.0) is expected as x=127.0
        // y=37.5.
        await("report at login", () -> count("sync locate driver=101 x=127.0 y=37.5") == 1);
        moveTo(37.6, 127.1);
        await("report after moving", () -> count("sync locate driver=101 x=127.1 y=37.6") == 1);
        // The first position is still counted once after the move, so the test checks that a
        // position is not reported again once it has been sent.
        assertEquals(1, count("sync locate driver=101 x=127.0 y=37.5"));
    }

    @Test
    public void droppedSocketReconnectsThroughLoginInfoAndUserIsAskedAfterTenFailures() {
        openMain();
        String key = doc().getLoginKey();
        model().releaseSocketConnection();
        // The second "sync login" with the same key shows the reconnect reused the login, and
        // exactly one login_info request shows it was fetched once on the way.
        await("reconnected", () -> count("sync login " + key) == 2);
        assertEquals(1, count("driver/login_info"));
        await("login again", () -> model().isSocketLoginOK());

        // Eleven reconnect attempts are made, and the test expects them to end in the user prompt
        // rather than a silent retry.
        for (int i = 0; i < 11; i++) model().reconnectSocket();
        await("user asked", () -> latestDialogText().equals(app.getString(R.string.alert) + "|" + app.getString(R.string.text_msg_reconnect)));
        long infos = count("driver/login_info");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await("user reconnect", () -> count("driver/login_info") > infos);
    }

    @Test
    public void companyOrdersArePrunedAndUnconfirmedAssignmentIsRepeated() {
        openMain();
        RecordingActivity recorder = recordEvents();
        ObjLoginInfoHttp login = doc().mLoginInfoHttp;
        // Order 5002 is set as assigned to driver 101 but left unconfirmed. With the repeat alarm
        // and the NOTIFY_REPLAY flag on, the service is expected to speak the reminder text.
        doc().mRecvOrderPool.get(5002).driver_order_flag = 1;
        doc().mCompanyBaechaOrders.put(5002L, 101);
        login.notify_repeat_alarm = 1;
        login.company_driver_config_flag = ObjLoginInfoHttp.DRIVER_COMPANY_CONFIG_FLAG.NOTIFY_REPLAY.getValue();
        await("repeat voice", () -> spoken().contains("확인 안한 개별 배차건이 있습니다."));

        // With the hide-others flag and the order flag back at 0, the service should drop the
        // entry and notify LIST_DATA_CHANGE. The map is checked empty afterwards.
        login.company_driver_config_flag = ObjLoginInfoHttp.DRIVER_COMPANY_CONFIG_FLAG.FORCED_ORDER_ASSIGN_HIDE_OTHER.getValue();
        doc().mRecvOrderPool.get(5002).driver_order_flag = 0;
        await("pruned", () -> recorder.find(APP_NOTIFY.LIST_DATA_CHANGE, null) != null);
        assertTrue(doc().mCompanyBaechaOrders.isEmpty());
    }

    @Test
    public void mainScreenGoneReleasesTheModel() {
        MainActivity main = openMain();
        RecordingActivity recorder = recordEvents();
        // Finishing the main screen is expected to notify SYNC_SOCKET_SHUT_DOWN and leave the
        // socket disconnected.
        main.finish();
        await("shut down", () -> recorder.find(APP_NOTIFY.SYNC_SOCKET_SHUT_DOWN, null) != null);
        assertFalse(model().isSocketConnected());
    }

    @Test
    public void stateInfoUpdatesCallMoneyText() {
        openMain();
        // 1234 is expected as "1,234", the grouping formatMoney gives, followed by a unit text.
        // The same packet also sets today's call count.
        push("1302 call_money=1234 today_call_count_t=7", "call money", () -> doc().mCallMoney.call_money.equals("1,234 원"));
        assertEquals(7, doc().getStateInfo().today_call_count_t);
    }

    @Test
    public void commonMessagesFetchedStoredAndNotified() {
        openMain();
        RecordingActivity recorder = recordEvents();
        push("1401 data_type=0 data_key=1", "company message", () -> doc().mMsgDataList.size() == 1);
        assertEquals("지점 공지", doc().mMsgDataList.get(0).msg_head);
        assertTrue(server.received.stream().anyMatch(line -> line.startsWith("message/company_get") && line.contains("msg_id=1")));
        assertTrue(recorder.find(APP_NOTIFY.SERVER_COMMON_MESSAGE, null) != null);

        // With this option set, a type-1 message is stored with no shop_get request, unlike the
        // type-0 message above, which was fetched from the server.
        doc().mOption = 0x20000;
        push("1401 data_type=1 data_key=2", "stored shop message", () -> doc().mMsgDataList.size() == 2);
        assertEquals(0, count("message/shop_get"));
        push("1401 data_type=2 data_key=3", "system message", () -> recorder.find(APP_NOTIFY.SYSTEM_MESSAGE_TO_CLIENT, null) != null);
        push("1401 data_type=3 data_key=4", "notice board", () -> recorder.find(APP_NOTIFY.SERVER_NOTICE_BOARD, null) != null);
        assertEquals(3, doc().mSystemMsgList.get(0).data_key);
        assertEquals(4, doc().mNoticeBoardList.get(0).data_key);

        // Without a main activity, a further system message is expected to end in AppCore being
        // released.
        core().setAppMainActivity(null);
        push("1401 data_type=2 data_key=5", "released", () -> AppCore.getInstance() == null);
    }

    @Test
    public void shutdownClearsPoolToastsAndClosesScreens() {
        MainActivity main = openMain();
        // The toast carries the packet's msg_body. The checks after it expect the order pool
        // emptied and no current activity left.
        push("9091 msg_body=Bye", "shut down", () -> toasts().contains("Bye") && main.isFinishing());
        assertEquals(0, doc().mRecvOrderPool.getCount());
        assertNull(core().getAppCurrentActivity());
    }
}
