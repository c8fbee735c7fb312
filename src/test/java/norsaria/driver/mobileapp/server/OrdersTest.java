/*
 * Pushes order packets from the server into the running app. It checks which pool each order lands
 * in and what the app says, shows or sends back. Each push sends one text packet, made of a
 * command number and key=value fields, then waits for a condition. Since handling is asynchronous,
 * assertions after a push only read state that the wait already implies. Orders 5001 to 5004 are
 * in the receive pool once openMain returns. spoken() and toasts() collect the app's speech and
 * toast text.
 */
package norsaria.driver.mobileapp.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Vibrator;

import org.junit.Test;

import norsaria.driver.mobileapp.AppTestBase;
import norsaria.driver.mobileapp.object.ObjLoginInfoHttp;
import norsaria.driver.mobileapp.object.ObjOrder;
import norsaria.driver.mobileapp.ui.main.MainActivity;

/** Order packets from the server applied to the pools. */
public class OrdersTest extends AppTestBase {
    /**
     * Order-add packet 1101 with order_id as its last field, so tests append the id and any extra
     * fields after it.
     */
    private static final String ADD = "1101 company_id=11 dpt_locate_name=Cafe arv_locate_name=Home customer_cost=9000 order_id=";

    private ObjOrder recv(long _order_id) { return doc().mRecvOrderPool.get(_order_id); }

    private boolean received(String _start) {
        return server.received.stream().anyMatch(line -> line.startsWith(_start));
    }

    @Test
    public void orderAddBeforeTheListWaitsThenApplies() {
        openMain();
        // With m_is_order_list_set cleared, an incoming add is held back. The later 1302 packet
        // acts as a marker: once its call money shows, the 1101 sent before it has been handled
        // too, so the null check is meaningful.
        core().m_is_order_list_set = false;
        assertTrue(server.send(ADD + "7001 state_cd=4 driver_id=101"));
        push("1302 call_money=1", "a later packet", () -> doc().mCallMoney.call_money.equals("1 원"));
        assertNull(recv(7001));

        // Requesting the order list applies the held add afterwards, and its announcement is
        // spoken only then.
        model().requestOrderList(0);
        await("applied after the list", () -> spoken().contains("Cafe, 오더, 배차건이 있습니다."));
        assertTrue(recv(7001) != null);
    }

    @Test
    public void runningAddThenChangedFieldsAreSpoken() {
        openMain();
        push(ADD + "7002 state_cd=4 driver_id=101", "added", () -> recv(7002) != null);
        // A second add with the same id counts as an update. The spoken text names the changed
        // arrival and cost fields. The state-4 count of 2 is this order plus one from the initial
        // list.
        push(ADD.replace("Home", "Office").replace("9000", "9500") + "7002 state_cd=4 driver_id=101", "changed",
                () -> spoken().contains("Cafe[도착지] , [상품금액]이 변경되었습니다."));
        assertEquals("Office", recv(7002).arv_locate_name);
        assertEquals(2, doc().mRecvOrderPool.getCount(4));
    }

    @Test
    public void waitingOrderWithAssignStepGoesToAutoAssign() {
        openMain();
        // A waiting order (state 2) with an assign_step goes to the auto-assign pool instead of
        // the receive pool.
        push(ADD + "7003 state_cd=2 assign_step=1", "auto assign", () -> doc().mAutoAssignOrderPool.get(7003) != null);
        assertNull(recv(7003));
    }

    @Test
    public void delayedOrderIsReleasedByTheWatchdog() {
        openMain();
        // A positive order_delay_sec parks waiting orders in mDelayOrderPool. The watchdog later
        // moves the order to the receive pool and drops it from the delay pool.
        doc().mLoginInfoHttp.order_delay_sec = 2;
        push(ADD + "7004 state_cd=2", "delayed", () -> doc().mDelayOrderPool.get(7004) != null);
        assertNull(recv(7004));
        await("released", () -> recv(7004) != null && doc().mDelayOrderPool.get(7004) == null);
    }

    @Test
    public void randomDelayStartsBetweenMinusMaxAndZeroLessNegativeDelay() {
        openMain();
        ObjLoginInfoHttp login = doc().mLoginInfoHttp;
        login.company_driver_config_flag = ObjLoginInfoHttp.DRIVER_COMPANY_CONFIG_FLAG.NEW_ORDER_RANDOM_DISPLAY.getValue();
        login.new_order_random_display_max_sec = 5;
        login.order_delay_sec = 100;
        // Eight orders sample the random start. With random display on and a maximum of 5, every
        // delay_count must fall between -5 and 1 inclusive.
        for (int i = 0; i < 8; i++) {
            long id = 7100 + i;
            push(ADD + id + " state_cd=2", "delayed", () -> doc().mDelayOrderPool.get(id) != null);
            int count = doc().mDelayOrderPool.get(id).delay_count;
            assertTrue("start " + count, -5 <= count && count <= 1);
        }

        login.order_delay_sec = -2;
        // A delay of -2 pushes the start down to between -7 and -1. The order may already be
        // released when the wait ends, so either pool satisfies the condition.
        push(ADD + "7200 state_cd=2", "delayed", () -> doc().mDelayOrderPool.get(7200) != null || recv(7200) != null);
        ObjOrder delayed = doc().mDelayOrderPool.get(7200);
        assertTrue(delayed == null || (-7 <= delayed.delay_count && delayed.delay_count <= -1));
        await("released", () -> recv(7200) != null);
    }

    @Test
    public void otherCompanyNeedsAnAcceptedPayTypeAndBannerFollowsOption() {
        openMain();
        doc().mOption = 0x10000000;
        // An order from company 99, which is not in mCompanyCallList, is dropped. The own-company
        // push that follows proves 7005 has been handled before its absence is checked.
        assertTrue(server.send(ADD.replace("company_id=11", "company_id=99") + "7005 state_cd=2 customer_pay_type_cd=2"));
        push(ADD + "7010 state_cd=2", "own company", () -> recv(7010) != null);
        assertNull(recv(7005));
        // Listing company 99 with the mask 1 << 2 accepts the pay type code 2 used here. With the
        // mOption set above, the accepted order also posts a notification.
        doc().mCompanyCallList.put(99, 1 << 2);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        push(ADD.replace("company_id=11", "company_id=99") + "7006 state_cd=2 customer_pay_type_cd=2", "accepted with banner",
                () -> recv(7006) != null && !shadowOf(notifications).getAllNotifications().isEmpty());
        assertEquals("신규주문", shadowOf(notifications).getAllNotifications().get(0).extras.getString("android.title"));
    }

    @Test
    public void orderDeleteRemovesAndSpeaksCancelOfRunningOrder() {
        openMain();
        ObjOrder running = recv(5002);
        // The running order is bound to itself, set as the assigned order and put in the pack
        // list, so the delete must clear all three.
        running.bind_order_id = 5002;
        doc().setBaechaOrder(running, 0);
        doc().mOrderPackList.add(running);
        push("1102 order_id=5002", "deleted", () -> recv(5002) == null && doc().mOrderPackList.isEmpty());
        assertTrue(spoken().contains("미소김밥, 오더가, 취소 되었습니다."));
        assertNull(doc().getBaechaOrder());
        assertTrue(doc().mOrderPackList.isEmpty());
    }

    @Test
    public void serverAssignmentsAlertAndConfirm() {
        openMain();
        doc().mBaechaVibration = 2;
        // State 3 is a tentative assignment. It is spoken, toasted and made to blink, it queues
        // the ORDER_RUN screen, and it vibrates for 2000 ms with mBaechaVibration at 2. The app
        // then confirms over HTTP with driver_order_flag=16.
        push("1201 company_id=11 driver_id=101 driver_order_flag=1 dpt_locate_name=Pizza order_id=7007 state_cd=3", "tentative",
                () -> spoken().contains("Pizza, 오더, 신규 가배차 건이 있습니다."));
        await("toast", () -> toasts().contains("신규 가배차건이 있습니다."));
        assertTrue(recv(7007).is_blink);
        assertEquals(MainActivity.SCREEN_MODE.ORDER_RUN, doc().mNextMainScreenModes.poll());
        await("vibration", () -> shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds() == 2000);
        await("confirm", () -> received("driver/baecha_confirm {driver_order_flag=16, login_key=" + doc().getLoginKey() + ", order_id=7007}"));

        // The same order in state 4 is the final assignment. It is stored in mCompanyBaechaOrders
        // under a Long key, hence 7007L.
        push("1201 company_id=11 driver_id=101 driver_order_flag=1 dpt_locate_name=Pizza order_id=7007 state_cd=4", "assigned",
                () -> spoken().contains("Pizza, 오더, 신규 배차 건이 있습니다."));
        await("toast", () -> toasts().contains("신규배차건이 있습니다."));
        assertEquals(4, recv(7007).state_cd);
        assertTrue(doc().mCompanyBaechaOrders.containsKey(7007L));
    }

    @Test
    public void assignmentRequestAcceptedAndRefused() {
        openMain();
        // An accepted 1212 reply sets state 3 and makes the order the assigned one, with type 0.
        // With the assign-request flag on, the type becomes 3. Each reply starts from state 2,
        // which is reset by hand.
        push("1212 order_id=5001 result_value=1", "accepted", () -> doc().getBaechaOrder() != null);
        assertEquals(3, recv(5001).state_cd);
        assertEquals(5001, doc().getBaechaOrder().order_id);
        assertEquals(0, doc().getBaechaType());

        doc().setBaechaOrder(null, 0);
        recv(5001).state_cd = 2;
        doc().mLoginInfoHttp.driver_config_flag = ObjLoginInfoHttp.DRIVER_CONFIG_FLAG.USE_DRIVER_ORDER_ASSIGN_REQUEST.getValue();
        push("1212 order_id=5001 result_value=1", "typed", () -> doc().getBaechaOrder() != null);
        assertEquals(3, doc().getBaechaType());

        recv(5001).state_cd = 2;
        // A refusal carries a percent-encoded msg_body. The decoded text is toasted, and the order
        // leaves the pool.
        push("1212 order_id=5001 result_value=0 msg_body=이미%20배차된%20주문입니다.", "refused", () -> recv(5001) == null);
        await("toast", () -> toasts().contains("이미 배차된 주문입니다."));
        assertNull(doc().getBaechaOrder());
    }

    @Test
    public void runHoldDoneAndDenyReplies() {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(37.5);
        location.setLongitude(127.0);
        // The location is set before openMain so that the locate_set sent after the run reply
        // carries these coordinates, with the order id as data_key.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        openMain();
        // An accepted 1222 run reply sets state 4. It sends both a locate_set and an
        // app/error_message request, which is why the wait needs both.
        push("1222 order_id=5004 result_value=1", "run", () -> received("driver/locate_set") && received("app/error_message"));
        assertEquals(4, recv(5004).state_cd);
        assertTrue(spoken().contains("바다횟집, 오더가, 배차되었습니다."));
        assertTrue(received("driver/locate_set {login_key=" + doc().getLoginKey() + ", locate_crypt_y=37.5, locate_crypt_x=127.0, data_key=5004}"));

        push("1222 order_id=5003 result_value=1", "fetched", () -> recv(5003) != null);
        push("1222 order_id=5001 result_value=0", "refused run", () -> recv(5001) == null);

        // 1232 marks pickup (state 5), and 1242 marks done (state 6), removing the order from
        // mCompanyBaechaOrders.
        push("1232 order_id=5004 result_value=1", "hold", () -> recv(5004).state_cd == 5);
        assertTrue(spoken().contains("바다횟집, 오더가, 픽업 처리 되었습니다."));

        doc().setSelDetailOrder(recv(5004));
        doc().mCompanyBaechaOrders.put(5004L, 101);
        push("1242 order_id=5004 result_value=1", "done", () -> !doc().mCompanyBaechaOrders.containsKey(5004L));
        assertEquals(6, recv(5004).state_cd);

        doc().mCompanyBaechaOrders.put(5002L, 101);
        doc().setBaechaOrder(recv(5002), 0);
        // A 1203 denial clears the assigned order and its entry in mCompanyBaechaOrders.
        push("1203 order_id=5002", "denied", () -> doc().getBaechaOrder() == null);
        assertFalse(doc().mCompanyBaechaOrders.containsKey(5002L));
    }
}
