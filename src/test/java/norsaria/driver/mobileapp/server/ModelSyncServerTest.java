/*
 * Tests the socket sync link between the app's model and a local DispatchServer. Each test opens
 * the main screen through the shared base class and drives the model through connect, login, send,
 * disconnect and release calls. It then waits until the expected line shows up among the server's
 * received lines, or the expected event shows up in the recorded app events. Checks match on line
 * prefixes, so a request may carry more trailing fields than a test names. The last test needs no
 * server and checks only that a packet survives being written to a buffer and read back.
 */
package norsaria.driver.mobileapp.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import norsaria.driver.mobileapp.AppTestBase;
import norsaria.driver.mobileapp.appmain.AppCore;
import norsaria.driver.mobileapp.event.IAppNotify.APP_NOTIFY;
import norsaria.driver.mobileapp.protocol_sync.NETHEAD;
import norsaria.driver.mobileapp.protocol_sync.ProtocolSyncDriverApp;
import standin.DispatchServer;

/** The sync link: login, alive, sending, and the model's own controls. */
public class ModelSyncServerTest extends AppTestBase {
    /**
     * True if any line the server has recorded so far starts with the prefix. Lines from earlier
     * steps of the same test also count, so later checks in a test use prefixes that no earlier
     * step could produce.
     */
    private boolean received(String _start) {
        return server.received.stream().anyMatch(line -> line.startsWith(_start));
    }

    @Test
    public void loginAsksOrderListAndReportsGeocodedLocation() {
        openMain();
        // The socket login must reuse the key from the HTTP login, so the model's sync login key
        // has to equal the document's key once the main screen is open.
        assertEquals(doc().getLoginKey(), model().getSyncServerLoginKey());
        assertTrue(received("order/list2"));
        assertEquals(3, doc().mRecvOrderPool.getCount());

        Geocoder geocoder = new Geocoder(app);
        Address address = new Address(Locale.KOREA);
        address.setAddressLine(0, "대한민국 서울특별시 강남구 테헤란로 152");
        shadowOf(geocoder).setFromLocation(Collections.singletonList(address));
        // The model's own geocoder field is replaced so that the shadow's canned address becomes
        // what the location report carries. The expected report shows the address line with its
        // first two words removed.
        ReflectionHelpers.setField(model(), "m_geo_coder", geocoder);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(37.5045);
        location.setLongitude(127.049);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // In the report, x is the longitude and y is the latitude, in the reverse order from how
        // the location was set above.
        await("location report", () -> received("sync locate driver=101 x=127.049 y=37.5045 attend=4 address= 강남구 테헤란로 152"));
    }

    @Test
    public void refusedLoginReleasesModelAndShowsServerText() {
        openMain();
        doc().mLoginInfoHttp.login_key = "bogus";
        // Disconnecting first makes connectServer open a fresh socket, so the bogus key is what
        // the server judges.
        model().disconnectServer();
        model().connectServer(false);
        await("shut down dialog", () -> latestDialogText().equals("접속 거부|인증되지 않은 로그인 키입니다."));
        assertFalse(model().isSocketConnected());
        // Confirming the refusal dialog has to end the app, which the following wait checks by the
        // AppCore singleton becoming null.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await("exit", () -> AppCore.getInstance() == null);
    }

    @Test
    public void noServerAtTheAddressNotifiesConnectFail() throws Exception {
        openMain();
        RecordingActivity recorder = recordEvents();
        int closed_port;
        // Binding port 0 lets the OS pick a free port. Closing the socket straight away leaves a
        // port nobody listens on, so the connect attempt fails instead of reaching a server.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed_port = socket.getLocalPort();
        }
        model().disconnectServer();
        model().setSynsServer("127.0.0.1", closed_port);
        model().connectServer(false);
        await("connect fail", () -> recorder.find(APP_NOTIFY.SYNC_SOCKET_CONNECT_FAIL, null) != null);
    }

    @Test
    public void aliveFromServerReachesTheScreen() {
        openMain();
        RecordingActivity recorder = recordEvents();
        // The server pushes command 7001 with data_0=5. The wait ends once the model has delivered
        // a decoded PK_ALIVE to the screen as a received-packet event.
        push("7001 data_0=5", "alive", () -> recorder.find(APP_NOTIFY.SYNC_SOCKET_RECV_PACKET, ProtocolSyncDriverApp.PK_ALIVE.class) != null);
        assertEquals(5, ((ProtocolSyncDriverApp.PK_ALIVE) recorder.find(APP_NOTIFY.SYNC_SOCKET_RECV_PACKET, ProtocolSyncDriverApp.PK_ALIVE.class)).m_data_0);
    }

    @Test
    public void sendsQueuedFromMainThreadDirectFromOthersAndOnlyLoginBeforeLogin() throws Exception {
        openMain();
        // Sent from the main thread, the packet is queued and the call returns true. The server
        // only sees it later, hence the wait.
        assertTrue(model().sendPacketToSocketServer(new ProtocolSyncDriverApp.PK_ALIVE(132, 992)));
        await("queued alive", () -> received("sync alive"));

        AtomicBoolean direct = new AtomicBoolean();
        // Sent from another thread, the packet goes out directly. Joining the thread before
        // reading the flag makes its result visible here.
        Thread other = new Thread(() -> direct.set(model().sendPacketToSocketServer(new ProtocolSyncDriverApp.PK_LOCATE(101, 0, 4, 3, 127.1, 37.1, "역삼동"))));
        other.start();
        other.join();
        assertTrue(direct.get());
        await("direct locate", () -> received("sync locate driver=101 x=127.1"));

        model().sendSocketLogin("again");
        // After sendSocketLogin the model is treated as not yet logged in. An ordinary packet is
        // refused with false, while the login packet itself still reaches the server.
        assertFalse(model().sendPacketToSocketServer(new ProtocolSyncDriverApp.PK_ALIVE(1, 1)));
        await("login packet passes", () -> received("sync login again"));
    }

    @Test
    public void disconnectReleaseAndNewAddress() throws Exception {
        openMain();
        model().disconnectServer();
        assertFalse(model().isSocketConnected());

        // Ports 0 and 0 let the second server take free ports. It is stopped in finally so that a
        // failed wait does not leave it running into the next test.
        DispatchServer other = new DispatchServer(0, 0);
        try {
            // The model is released before the address changes, and the next connectServer then
            // logs in at the new port with the same login key.
            model().releaseModel();
            model().setSynsServer("127.0.0.1", other.getSyncPort());
            model().connectServer(false);
            await("login at the new address", () -> other.received.contains("sync login " + doc().getLoginKey()));
        } finally {
            other.stop();
        }
    }

    @Test
    public void watchdogKeepsTickingWithoutLoginInfo() {
        openMain();
        // The tick counter is reset through reflection and the login info is removed. The counter
        // must still climb past 10, which shows the watchdog keeps running while mLoginInfoHttp is
        // null.
        ReflectionHelpers.setField(model(), "m_n_timer_tick_send_alive", 0);
        doc().mLoginInfoHttp = null;
        await("the watchdog's eleventh tick", () -> (int) ReflectionHelpers.getField(model(), "m_n_timer_tick_send_alive") > 10);
    }

    @Test
    public void packetRoundTripThroughHeaderAndBody() throws Exception {
        ProtocolSyncDriverApp.PK_ORDER_ADD sent = new ProtocolSyncDriverApp.PK_ORDER_ADD();
        // An id of 1L << 40 needs more than 32 bits, so a field narrowed to int would fail the
        // round trip. The negative time and the empty memo cover sign handling and zero-length
        // strings.
        sent.m_order_id = 1L << 40;
        sent.m_state_cd = 4;
        sent.m_shop_request_time = -7;
        sent.m_dpt_locate_name = "행복분식";
        sent.m_shop_request_memo = "";
        byte[] buffer = new byte[4096];
        // makeNetBuffer writes the header and then the body, and returns the total length. The
        // header's data_len counts only the body, so it must equal length minus HEAD_SIZE.
        int length = sent.makeNetBuffer(buffer);

        NETHEAD parsed_head = NETHEAD.read(new DataInputStream(new ByteArrayInputStream(buffer)));
        assertEquals(1101, parsed_head.data_cmd);
        assertEquals(length - NETHEAD.HEAD_SIZE, parsed_head.data_len);

        ProtocolSyncDriverApp.PK_ORDER_ADD got = new ProtocolSyncDriverApp.PK_ORDER_ADD();
        // Body parsing starts at HEAD_SIZE, skipping the header that NETHEAD.read consumed above.
        got.parsingNetBuffer(buffer, NETHEAD.HEAD_SIZE);
        assertEquals(sent.m_order_id, got.m_order_id);
        assertEquals(4, got.m_state_cd);
        assertEquals(-7, got.m_shop_request_time);
        assertEquals("행복분식", got.m_dpt_locate_name);
        assertEquals("", got.m_shop_request_memo);
    }
}
