/*
 * Keeps a driver app connected to a sync server over a socket, logs in, and turns received packets
 * into changes to the order pools and state held by AppCore's document. Socket callbacks go
 * through onSocketRecvPacket and onSocketRecvData, which dispatch by command code. Order add,
 * delete and assign packets (1101, 1102, 1201) are not handled at once: queueEventOrder pushes
 * them to the event order pool, and they come back through onEventRecvData once the order list is
 * set. A one-second Timer drives onWatchDogTick, which releases delayed orders, sends location and
 * alive packets, reconnects a dropped socket and replays alarms. Two HandlerThreads run delayed
 * HTTP work and main-thread sends, and the connection and login flags in this class are shared by
 * all these threads.
 */
package norsaria.driver.mobileapp.server;

import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import norsaria.driver.mobileapp.appmain.AppCore;
import norsaria.driver.mobileapp.event.IAppNotify;
import norsaria.driver.mobileapp.event.ISocketEventSyncServer;
import norsaria.driver.mobileapp.manager.ContainerOrderPool;
import norsaria.driver.mobileapp.manager.SocketConnectionSyncServer;
import norsaria.driver.mobileapp.manager.SoundManager;
import norsaria.driver.mobileapp.object.ObjEventQueue;
import norsaria.driver.mobileapp.object.ObjLoginInfoHttp;
import norsaria.driver.mobileapp.object.ObjLoginInfoSocketServer;
import norsaria.driver.mobileapp.object.ObjMessageData;
import norsaria.driver.mobileapp.object.ObjOrder;
import norsaria.driver.mobileapp.object.ObjStateInfo;
import norsaria.driver.mobileapp.protocol_rest.ProtocolHttpRest;
import norsaria.driver.mobileapp.protocol_sync.NETHEAD;
import norsaria.driver.mobileapp.protocol_sync.PK_BASE_SYNC;
import norsaria.driver.mobileapp.protocol_sync.ProtocolSyncDriverApp;
import norsaria.driver.mobileapp.tsutility.TsUtil;
import norsaria.driver.mobileapp.ui.intro.IntroViewModel;
import norsaria.driver.mobileapp.ui.main.MainActivity;

/**
 * Registers itself as the socket event listener when initModel creates the connection, so every
 * socket callback below arrives on this instance.
 */
public class ModelSyncServer implements ISocketEventSyncServer {
    /**
     * Address used by every makeConnection call here; setSynsServer replaces it, and the new value
     * takes effect at the next connect.
     */
    private String m_server_ip;
    private int m_server_port;

    /**
     * Created by initModel, released but kept by releaseSocketConnection, and set to null only by
     * releaseModel; null means initModel must run before the next connect.
     */
    private SocketConnectionSyncServer m_socket_connection = null;
    /**
     * Shared encode buffer for outgoing packets; both send paths lock on it, so only one packet at
     * a time is encoded into it and sent.
     */
    private byte[] m_send_temp_buffer = new byte[4096];

    /**
     * Used as both the first delay and the repeat period of the watchdog Timer, so every tick
     * count in onWatchDogTick is a count of seconds.
     */
    private static final int TM_WATCH_DOG = 1000;

    private Timer m_timer_watch_dog = null;
    private TimerTask m_timer_task_watch_dog = null;

    /**
     * Counts watchdog ticks; the 5, 10 and 50 checks in onWatchDogTick read it, and it goes back
     * to 0 after passing 50.
     */
    private int m_n_timer_tick_send_alive = 0;

    /**
     * Raised when a reconnect starts, and cleared by handleLoginResponse after a successful login
     * that follows an earlier success.
     */
    private boolean m_is_socket_need_reconnect = false;
    /**
     * True only from a successful login response until the next release, reconnect or login
     * request; sendPacketToSocketServer refuses every packet except the login request while it is
     * false.
     */
    private boolean m_is_socket_login_ok = false;
    /**
     * Set by the first successful login and not cleared anywhere in this class; it picks the delay
     * of the order list request and decides whether a pending reconnect is reset.
     */
    private boolean m_is_socket_login_had_been_success = false;
    /**
     * Number of watchdog-driven reconnect attempts; reconnectSocket gives up and asks the user
     * once it passes 10.
     */
    private int m_socket_reconnected_count = 0;

    /**
     * Keeps a second makeConnection from starting while one is pending; raised before connecting
     * and lowered by the fail and success callbacks.
     */
    private boolean m_is_socket_connecting = false;
    /**
     * True while the login-info HTTP request of requestLoginInfoAndReconnect is pending; the
     * watchdog does not start another reconnect meanwhile.
     */
    private boolean m_is_login_info_reconnecting = false;

    /**
     * Ticks counted toward notify_repeat_alarm for the unconfirmed-baecha voice reminder.
     */
    private int m_check_notify_alarm_cycle = 0;
    /**
     * Created on the first location report that needs a street address, then reused.
     */
    private Geocoder m_geo_coder = null;

    public String m_login_key = "";
    /**
     * Set by handleShutdown; while true every watchdog tick returns at once. initModel clears it.
     */
    public boolean m_is_shut_down = false;

    /**
     * Background looper for delayed order-list requests and the login-info reconnect; its Handler
     * exists only after initModel.
     */
    private HandlerThread m_sync_thread = null;
    private Handler m_sync_handler = null;

    /**
     * Looper that takes packet sends posted from the main thread, so socket writes stay off the UI
     * thread.
     */
    private HandlerThread m_sync_send_thread = null;
    private Handler m_sync_send_handler = null;

    /**
     * Coordinates of the last location report; a report goes out only when the current fix differs
     * from them. They start at 0.0.
     */
    private Double sendLastLocateX = 0.0;
    private Double sendLastLocateY = 0.0;

    public ModelSyncServer(String _server_ip, int _server_port) {
        m_server_ip = _server_ip;
        m_server_port = _server_port;
    }

    /**
     * Two paths: a reconnect posts an asynchronous login-info refresh that connects later, while a
     * normal connect opens the socket here and starts the watchdog.
     */
    public void connectServer(boolean _is_reconnect) {
        // A call made while a connection attempt is pending is dropped, so two sockets are never
        // opened at once through this method.
        if (m_is_socket_connecting) {
            return;
        }

        if (_is_reconnect) {
            requestLoginInfoAndReconnect();
        } else {
            // The first connect creates the socket object and both threads; later connects reuse
            // the object and only clear the login flag, because a new login is needed.
            if (m_socket_connection == null) {
                initModel();
            } else {
                m_is_socket_login_ok = false;
            }

            // Clearing this flag makes queueEventOrder hold incoming order packets in the event
            // pool until the order list has been loaded again.
            getAppCore().m_is_order_list_set = false;

            // Raised before makeConnection; onSocketConnectFail or onSocketConnectSuccess lowers
            // it again.
            m_is_socket_connecting = true;
            m_socket_connection.makeConnection(m_server_ip, m_server_port);

            // startWatchDog would cancel and replace a running timer, so it is started only when
            // none exists and its tick count goes on.
            if (!isWatchDogRunning()) {
                startWatchDog();
            }
        }
    }

    /**
     * Keeps the socket object and threads, so a later connectServer(false) reuses them without
     * calling initModel.
     */
    public void disconnectServer() {
        stopWatchDog();
        releaseSocketConnection();
    }

    public String getSyncServerLoginKey() {
        return m_login_key;
    }

    /**
     * Must run before requestOrderList or any send from the main thread, because those post to the
     * handlers created here.
     */
    public void initModel() {
        m_is_socket_login_ok = false;
        m_is_shut_down = false;

        // Passing this makes the new connection report its connect, disconnect and packet events
        // back to this class.
        m_socket_connection = new SocketConnectionSyncServer(this);

        // Threads of an earlier init end once their due work has run.
        if (m_sync_thread != null) m_sync_thread.quitSafely();
        if (m_sync_send_thread != null) m_sync_send_thread.quitSafely();
        // Each call starts a fresh pair of threads, so the handlers always point at live loopers
        // after init.
        m_sync_thread = new HandlerThread("sync.example.driver.mobileapp");
        m_sync_thread.start();
        m_sync_handler = new Handler(m_sync_thread.getLooper());

        m_sync_send_thread = new HandlerThread("sync.send.example.driver.mobileapp");
        m_sync_send_thread.start();
        m_sync_send_handler = new Handler(m_sync_send_thread.getLooper());
    }

    /**
     * A missing connection object counts as disconnected, so callers need no separate null check.
     */
    public boolean isSocketConnected() {
        if (m_socket_connection == null) return false;
        return m_socket_connection.isConnected();
    }

    public boolean isSocketLoginOK() {
        return m_is_socket_login_ok;
    }

    /**
     * Gets back the order events that queueEventOrder stored and dispatches them by command; codes
     * other than 1101, 1102 and 1201 are ignored but still move the event time.
     */
    public void onEventRecvData(ObjEventQueue _event) {
        if (_event != null) {
            try {
                NETHEAD recv_head_sync = _event.recv_head_sync;
                switch (recv_head_sync.data_cmd) {
                    case 1101: {
                        handleOrderAddPacket(recv_head_sync, _event.recv_body, _event.body_len);
                        break;
                    }
                    case 1102: {
                        handleOrderDelete(recv_head_sync, _event.recv_body);
                        break;
                    }
                    case 1201: {
                        handleServerBaechaAssign(recv_head_sync, _event.recv_body);
                        break;
                    }
                }

                // This time is what requestOrderList sends as recv_date_time; it is not updated
                // when the handler throws, since the catch skips this line.
                getAppCore().setEventDateTime(TsUtil.getCurrentTimeStampSecond());

            } catch (Exception e) {
                getAppCore().printLog("onSocketRecvPacket Error", "error_message: " + e.getMessage());
            }
        }
    }

    /**
     * The connecting flag is lowered after the release so the watchdog can retry after its next
     * 5-tick check.
     */
    @Override
    public void onSocketConnectFail() {
        releaseSocketConnection();
        m_is_socket_connecting = false;

        notifyController(IAppNotify.APP_NOTIFY.SYNC_SOCKET_CONNECT_FAIL);
    }

    @Override
    public void onSocketConnectSuccess() {
        m_is_socket_connecting = false;

        // Without HTTP login info there is no key to log in with, so the new socket is released at
        // once.
        if (getAppCore().getAppDoc().mLoginInfoHttp == null) {
            releaseSocketConnection();
        } else {
            notifyController(IAppNotify.APP_NOTIFY.SYNC_SOCKET_CONNECT_SUCCESS);
            // Sent with the document's key, and stored in m_login_key by sendSocketLogin.
            sendSocketLogin(getAppCore().getAppDoc().getLoginKey());
        }
    }

    @Override
    public void onSocketDisconnected() {
        // The object stays, so isSocketConnected turns false and the watchdog reconnects within
        // five ticks.
        releaseSocketConnection();

        try {
            // No disconnect event is raised while the app is exiting; any exception from AppCore
            // here is swallowed.
            if (getAppCore() != null && !getAppCore().isAppExit()) {
                notifyController(IAppNotify.APP_NOTIFY.SYNC_SOCKET_DISCONNECTED);
            }
        } catch (Exception e) {

        }
    }

    @Override
    public void onSocketError(String _msg) {

    }

    /**
     * Handles command 7001 by parsing it and forwarding it to the UI; it changes no state in this
     * class.
     */
    public void onSocketRecvAlive(NETHEAD _recv_head, byte[] _recv_body) {
        ProtocolSyncDriverApp.PK_ALIVE data = new ProtocolSyncDriverApp.PK_ALIVE();
        data.parsingNetBuffer(_recv_body, 0);

        notifyControllerWithData(IAppNotify.APP_NOTIFY.SYNC_SOCKET_RECV_PACKET, data);

        logDebug("RecvAlive", "*************** Alive ***************");
    }

    /**
     * Dispatch table for all socket commands; codes not listed are ignored, and any exception is
     * logged so the socket reader keeps running.
     */
    public void onSocketRecvData(NETHEAD _recv_head, byte[] _recv_body, int _recv_body_length) {
        try {
            if (getAppCore() != null) {
                getAppCore().printLog("onSocketRecvPacket", "recv packet cmd: " + _recv_head.data_cmd);
                switch (_recv_head.data_cmd) {
                    case 1002:
                        handleLoginResponse(_recv_head, _recv_body);
                        break;
                    case 7001:
                        onSocketRecvAlive(_recv_head, _recv_body);
                        break;
                    case 1302:
                        handleStateInfo(_recv_head, _recv_body);
                        break;
                    case 1101:
                        // Order add, delete and assign packets go through the event queue instead
                        // of being handled here, so they are applied in order after the order list
                        // is loaded.
                        queueEventOrder(_recv_head, _recv_body, _recv_body_length);
                        break;
                    case 1102:
                        queueEventOrder(_recv_head, _recv_body, _recv_body_length);
                        break;
                    case 1212:
                        handleDriverBaechaResponse(_recv_head, _recv_body);
                        break;
                    case 1222:
                        handleOrderRunResponse(_recv_head, _recv_body);
                        break;
                    case 1232:
                        handleOrderHoldResponse(_recv_head, _recv_body);
                        break;
                    case 1242:
                        handleOrderDoneResponse(_recv_head, _recv_body);
                        break;
                    case 9091:
                        handleShutdown(_recv_head, _recv_body);
                        break;
                    case 1201:
                        queueEventOrder(_recv_head, _recv_body, _recv_body_length);
                        break;
                    case 1203:
                        handleBaechaDenyResponse(_recv_head, _recv_body);
                        break;
                    case 1401:
                        handleCommonPacket(_recv_head, _recv_body);
                        break;
                }
            }
        } catch (Exception e) {
            getAppCore().printLog("onSocketRecvPacket Error", "error_message: " + e.getMessage());
        }
    }

    @Override
    public void onSocketRecvPacket(NETHEAD _recv_head, byte[] _recv_body, int _recv_body_length) {
        if (getAppCore() == null) return;
        if (getAppCore().isAppExit()) return;
        if (m_socket_connection == null) return;

        onSocketRecvData(_recv_head, _recv_body, _recv_body_length);
    }

    /**
     * Called by the watchdog every fifth tick while disconnected. With the count starting at 0,
     * calls one to ten reconnect, and the eleventh stops the watchdog and raises the
     * user-reconnect event, about 55 seconds after the first attempt.
     */
    public void reconnectSocket() {
        m_socket_reconnected_count++;
        if (10 < m_socket_reconnected_count) {
            stopWatchDog();
            // This goes to notifyControllerEvent directly, so unlike notifyControllerWithData it
            // does not need a current activity.
            getAppCore().notifyControllerEvent(IAppNotify.APP_NOTIFY.SYNC_SOCKET_USER_RECONNECT);
        } else {
            m_is_socket_need_reconnect = true;
            connectServer(true);
        }
    }

    /**
     * User-started reconnect; it does not touch the attempt counter, which only a successful login
     * resets.
     */
    public void reconnectSocketUser() {
        m_is_socket_need_reconnect = true;
        connectServer(true);
    }

    /**
     * After this, connectServer(false) runs initModel again because the connection is null; the
     * handler threads keep running until the next initModel.
     */
    public void releaseModel() {
        stopWatchDog();

        if (m_socket_connection != null) {
            m_socket_connection.releaseConnection();
            m_socket_connection = null;
        }
    }

    /**
     * Clears login first so no sends slip through while the connection is being released.
     */
    public void releaseSocketConnection() {
        m_is_socket_login_ok = false;
        if (m_socket_connection != null) {
            m_socket_connection.releaseConnection();
        }
    }

    /**
     * Posts an ORDER_LIST2 request on the sync thread after _time seconds; for example 3 gives a
     * 3000 ms delay and 0 posts at once.
     */
    public void requestOrderList(final int _time) {
        m_sync_handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                int lastEventDateTime = getAppCore().getEventDateTime();
                String[] url_tags = {
                        "recv_date_time=" + (lastEventDateTime > 0 ? TsUtil.getTimeStampToDateTimeLong(lastEventDateTime) : ""),
                };

                getAppCore().onRequestJsonData(ProtocolHttpRest.HTTP.ORDER_LIST2, null, url_tags,
                        null, false, null);
            }
        }, _time * 1000);
    }

    /**
     * Returns false when there is no connection or it is down; otherwise returns what sendData
     * reports.
     */
    public boolean sendDataToSocketServer(byte[] _send_buffer, int _send_length) {
        if (getSocketConnectionInstance() != null) {
            if (!getSocketConnectionInstance().isConnected()) return false;

            return getSocketConnectionInstance().sendData(_send_buffer, _send_length);
        } else {
            return false;
        }
    }

    /**
     * Called from the main thread it queues the work on the send thread and returns true before
     * anything is sent; from any other thread it encodes and sends inline and returns the send
     * result. It returns false before sending when the app is exiting or the socket is down.
     */
    public boolean sendPacketToSocketServer(final PK_BASE_SYNC packet) {
        if (getAppCore() == null) return false;
        if (getAppCore().isAppExit()) return false;

        if (isSocketConnected() == false) {
            return false;
        }

        // 로그인 요청 패킷 외에는 로그인 이후에만 전송
        if (1001 != packet.getHeadCmd()) {
            if (!isSocketLoginOK()) {
                return false;
            }
        }

        // Main-thread detection decides between posting to the send thread and sending inline.
        if (Looper.getMainLooper() == Looper.myLooper()) {
            m_sync_send_handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The lock covers encoding and sending, because the send thread and the
                        // watchdog thread can both reach this buffer.
                        synchronized (m_send_temp_buffer) {
                            int parser_count = packet.makeNetBuffer(m_send_temp_buffer);
                            // A result of 0 or less means nothing was encoded, so nothing is sent.
                            if (parser_count > 0) {
                                if(!sendDataToSocketServer(m_send_temp_buffer, parser_count)) {
                                    // On a failed send the current activity's loading indicator is
                                    // hidden, since the caller already got true back.
                                    if (getAppCore().getAppCurrentActivity() != null) getAppCore().getAppCurrentActivity().displayLoading(false);
                                }
                            }
                        }
                    } catch (Exception e) {
                        if (getAppCore() != null && getAppCore().getAppCurrentActivity() != null) getAppCore().getAppCurrentActivity().displayLoading(false);
                        Log.e("sync_sender", e.getMessage());
                    }
                }
            });
            return true;
        } else {
            try {
                synchronized (m_send_temp_buffer) {
                    int parser_count = packet.makeNetBuffer(m_send_temp_buffer);
                    if (parser_count > 0) {
                        // Inline path returns the socket's send result; an exception or an empty
                        // encode falls through to false.
                        return sendDataToSocketServer(m_send_temp_buffer, parser_count);
                    }
                }
            } catch (Exception e) {

            }
        }

        return false;
    }

    /**
     * The login flag is cleared before sending, so other packets wait for the new login response;
     * the fixed arguments after the key are sent as they stand.
     */
    public void sendSocketLogin(String _login_key) {
        m_is_socket_login_ok = false;
        m_login_key = _login_key;

        ProtocolSyncDriverApp.PK_LOGIN_REQ packet = new ProtocolSyncDriverApp.PK_LOGIN_REQ(_login_key, 1, 0, 0, 0.0, 0.0);
        sendPacketToSocketServer(packet);
    }

    /**
     * Only updates the stored address; an open connection is left as it is.
     */
    public void setSynsServer(String _server_ip, int _server_port) {
        m_server_ip = _server_ip;
        m_server_port = _server_port;
    }

    /**
     * Handles command 1212. With result 1 it moves the order to STATE_3 and makes it the baecha
     * order; with result 0 it drops orders still below STATE_3; any other result clears the baecha
     * order and shows the server message. Ids of 0 or less skip all of it and are only forwarded.
     */
    private void handleDriverBaechaResponse(NETHEAD _recv_head, byte[] _recv_body) {
        ProtocolSyncDriverApp.PK_DRIVER_BAECHA_RES packet = new ProtocolSyncDriverApp.PK_DRIVER_BAECHA_RES();
        packet.parsingNetBuffer(_recv_body, 0);

        if (0 < packet.m_order_id) {
            // The order is resolved by this response, so it must not be released from the delay
            // pool later.
            getAppCore().getAppDoc().mDelayOrderPool.remove(packet.m_order_id);

            if (1 == packet.m_result_value) {
                ObjOrder recv_order = getAppCore().getAppDoc().mRecvOrderPool.get(packet.m_order_id);
                if (recv_order != null) {
                    // 일반 주문 or 업체 배차 주문
                    getAppCore().getAppDoc().mRecvOrderPool.baechaChangeState(packet.m_order_id, ObjOrder.ORDER_STATE.STATE_3.ordinal());

                    ObjOrder baecha_order = getAppCore().getAppDoc().getBaechaOrder();
                    if (baecha_order != null) {
                        // The stored baecha order is replaced when either the id or the object
                        // differs, so it points at the pool's current instance.
                        if (baecha_order.order_id != recv_order.order_id || baecha_order != recv_order) {
                            getAppCore().getAppDoc().setBaechaOrder(recv_order, getAppCore().getAppDoc().getBaechaType());
                        }
                    } else {
                        // With no baecha order set, the type is 3 when the company or the driver
                        // config enables the driver order-assign request, and 0 otherwise.
                        final int n_config_flag = getAppCore().getAppDoc().mLoginInfoHttp.company_driver_config_flag;
                        final int n_driver_flag = getAppCore().getAppDoc().mLoginInfoHttp.driver_config_flag;
                        if ((n_config_flag & ObjLoginInfoHttp.DRIVER_COMPANY_CONFIG_FLAG.USE_DRIVER_ORDER_ASSIGN_REQUEST.getValue()) > 0
                                || (n_driver_flag & ObjLoginInfoHttp.DRIVER_CONFIG_FLAG.USE_DRIVER_ORDER_ASSIGN_REQUEST.getValue()) > 0) {
                            getAppCore().getAppDoc().setBaechaOrder(recv_order, 3);
                        } else {
                            getAppCore().getAppDoc().setBaechaOrder(recv_order, 0);
                        }
                    }

                    // A non-company order that was still listed as a company baecha order is
                    // dropped from that list, which may refresh the company list.
                    if (!recv_order.isFlagCompanyBaechaOrder() && getAppCore().getAppDoc().mCompanyBaechaOrders != null) {
                        if (getAppCore().getAppDoc().mCompanyBaechaOrders.containsKey(recv_order.order_id)) {
                            getAppCore().getAppDoc().mCompanyBaechaOrders.remove(recv_order.order_id);
                            notifyCompanyOrderListChange();
                        }
                    }
                } else {
                    // An order missing from the receive pool is handled only when it was requested
                    // through auto-assign.
                    if (getAppCore().getAppDoc().mAutoRequestAssignOrderPool.contains(packet.m_order_id)) {
                        // 자동요청 배차주문에 대한 주문 요청
                        recv_order = getAppCore().getAppDoc().mAutoAssignOrderPool.get(packet.m_order_id);
                        getAppCore().getAppDoc().mAutoAssignOrderPool.baechaChangeState(packet.m_order_id, ObjOrder.ORDER_STATE.STATE_3.ordinal());
                        if (recv_order != null) {
                            recv_order.isAutoAssign = true;

                            notifyControllerWithData(IAppNotify.APP_NOTIFY.SYNC_SOCKET_ASSIGN_ADD_PACKET, recv_order);
                            // This early return skips the auto-assign cleanup and the final
                            // notification below, so the order stays in the auto-assign pool in
                            // STATE_3.
                            return;
                        }
                    }
                }
            } else {
                // Only result 0 removes the order; other non-1 results keep the pools but still
                // clear the baecha order and show the message.
                if (packet.m_result_value == 0) {
                    ObjOrder recv_order = getAppCore().getAppDoc().mRecvOrderPool.get(packet.m_order_id);
                    if (recv_order != null) {
                        // 이전 주문이 배차 이전 상태였다면 주문을 제거한다.
                        if (ObjOrder.ORDER_STATE.STATE_3.ordinal() <= recv_order.state_cd) {

                        } else {
                            getAppCore().getAppDoc().mRecvOrderPool.remove(packet.m_order_id);
                        }
                    }

                    getAppCore().getAppDoc().mAutoRequestAssignOrderPool.remove(packet.m_order_id);
                }

                if (getAppCore().getAppCurrentActivity() != null) getAppCore().getAppCurrentActivity().displayLoading(false);

                // The baecha order is cleared whatever its id, not only when it matches this
                // response.
                getAppCore().getAppDoc().setBaechaOrder(null, 0);

                if (packet.m_msg_body != null && packet.m_msg_body.length() > 0) {
                    getAppCore().showToast(packet.m_msg_body);
                }
            }

            // 자동요청 배차주문에 대한 배차가 완료되면 주문제거
            ObjOrder auto_recv_order = getAppCore().getAppDoc().getAutoAssignOrder();
            if (auto_recv_order != null && auto_recv_order.order_id == packet.m_order_id) {
                getAppCore().getAppDoc().setAutoAssignOrder(null);
                notifyControllerWithData(IAppNotify.APP_NOTIFY.SYNC_SOCKET_ASSIGN_DEL_PACKET, packet.m_order_id);
            }

            // Every path that reaches this line drops the order from the auto-assign pool.
            getAppCore().getAppDoc().mAutoAssignOrderPool.remove(packet.m_order_id);
        }

        notifyControllerWithData(IAppNotify.APP_NOTIFY.SYNC_SOCKET_RECV_PACKET, packet);
    }

    /**
     * The event is always queued; it is processed at once only when the order list is set, and
     * otherwise waits for a later procEventOrder call.
     */
    private void queueEventOrder(NETHEAD _recv_head, byte[] _recv_body,
                                 int _recv_body_length) {
        ObjEventQueue event = new ObjEventQueue();
        event.recv_head_sync = _recv_head;
        event.recv_body = _recv_body;
        event.body_len = _recv_body_length;

        getAppCore().getAppDoc().mEventOrderPool.pushEventOrder(event);
        if (getAppCore().m_is_order_list_set) {
            getAppCore().getAppDoc().mEventOrderPool.procEventOrder();
        }
    }

    private void handleLoginResponse(NETHEAD _recv_head, byte[] _recv_body) {
        // A new object replaces the previous login info on every response, successful or not.
        getAppCore().getAppDoc().mLoginInfoSyncSocket = new ObjLoginInfoSocketServer();
        ProtocolSyncDriverApp.PK_LOGIN_RES packet = new ProtocolSyncDriverApp.PK_LOGIN_RES();
        packet.parsingNetBuffer(_recv_body, 0);

        getAppCore().getAppDoc().mLoginInfoSyncSocket.result_value = packet.m_result_value;
        getAppCore().getAppDoc().mLoginInfoSyncSocket.encrypt_value = packet.m_encrypt_value;
        getAppCore().getAppDoc().mLoginInfoSyncSocket.server_ticks_sec = packet.m_server_ticks_sec;
        getAppCore().getAppDoc().mLoginInfoSyncSocket.driver_baecha_hold_sec = packet.m_driver_baecha_hold_sec;

        getAppCore().getAppDoc().mLoginInfoSyncSocket.driver_company_id = packet.m_driver_company_id;
        if (getAppCore().getAppDoc().mLoginInfoHttp != null) {
            // handleOrderAddPacket compares this company id with each order's to decide whether
            // the pay-type check applies.
            getAppCore().getAppDoc().mLoginInfoHttp.company_id = packet.m_driver_company_id;
        }

        getAppCore().getAppDoc().mLoginInfoSyncSocket.extra_data_0 = packet.m_extra_data_0;
        getAppCore().getAppDoc().mLoginInfoSyncSocket.extra_data_1 = packet.m_extra_data_1;

        getAppCore().getAppDoc().mLoginInfoSyncSocket.msg_head = packet.m_msg_head;
        getAppCore().getAppDoc().mLoginInfoSyncSocket.msg_body = packet.m_msg_body;

        // Any non-zero result counts as a successful login.
        if (packet.m_result_value != 0) {
            m_is_socket_login_ok = true;
            // The first login asks for the order list at once; later logins wait
            // reconnect_task_time seconds, for example 5 gives a 5000 ms delay.
            if (!m_is_socket_login_had_been_success) {
                // 서버에서 주문 받기 위해 이벤트 주문 데이터 가져오기
                requestOrderList(0);
            } else {
                requestOrderList(getAppCore().getAppDoc().mLoginInfoHttp.reconnect_task_time);
            }

            // Checked before had_been_success is set below, so a pending reconnect is cleared only
            // by a login that follows an earlier success.
            if (m_is_socket_need_reconnect && m_is_socket_login_had_been_success) {
                // 재접속 성공 시 재접속 상태 초기화
                m_socket_reconnected_count = 0;
                m_is_socket_need_reconnect = false;
            }

            m_is_socket_login_had_been_success = true;

            // 위치정보 전송
            sendLocationReport(true);

            // 로그인 성공
            notifyControllerWithData(IAppNotify.APP_NOTIFY.SYNC_SOCKET_RECV_PACKET, packet);
        } else {
            // A refused login stops the watchdog and drops the socket, so no reconnect follows
            // until connectServer is called again.
            releaseModel();

            // 로그인 실패
            ProtocolSyncDriverApp.PK_SHUTDOWN shutdown = new ProtocolSyncDriverApp.PK_SHUTDOWN("", packet.m_msg_head, packet.m_msg_body);
            notifyControllerWithData(IAppNotify.APP_NOTIFY.SYNC_SOCKET_SHUT_DOWN, shutdown);
        }
    }

    /**
     * Runs on every watchdog tick. Each pass adds 1 to delay_count of each delayed order and
     * releases an order once the count reaches order_delay_sec; for example a count of 0 and a
     * delay of 3 release it on the third tick.
     */
    private void processDelayOrders() {
        if (!hasLoginInfo()) {
            return;
        }

        if (getAppCore().getAppDoc().mDelayOrderPool == null
                || getAppCore().getAppDoc().mDelayOrderPool.getList() == null) {
            return;
        }

        int order_flick_time = getAppCore().getAppDoc().mLoginInfoHttp.order_delay_sec;

        Iterator<ObjOrder> arrOrder = null;
        if (getAppCore().getAppDoc().mDelayOrderPool.getCount() > 0) {
            // With limit_new_order set, the sorted list is used, so orders are released in sort
            // order.
            if (getAppCore().getAppDoc().mLoginInfoHttp.limit_new_order > 0)
                arrOrder = getAppCore().getAppDoc().mDelayOrderPool.getSortList().iterator();
            else
                arrOrder = getAppCore().getAppDoc().mDelayOrderPool.getList().iterator();
        }

        if (arrOrder == null) {
            return;
        }
        while (arrOrder.hasNext()) {
            ObjOrder delay_order = arrOrder.next();
            delay_order.delay_count++;
            if (delay_order.delay_count >= order_flick_time) {
                // 지연된 주문을 수신주문 Pool로 보낸다.
                boolean is_reorder = false;

                long delay_order_id = delay_order.order_id;
                ObjOrder recv_order = getAppCore().getAppDoc().mRecvOrderPool.get(delay_order_id);
                if (recv_order == null) {
                    // 배차 대기 주문은 추가하지 않는다.
                    if (delay_order.state_cd == ObjOrder.ORDER_STATE.STATE_2.ordinal()) {
                        boolean is_order_baecha_standby = ((delay_order.extra_flag & ObjOrder.EXTRA_FLAG.EXTRA_INFO_FLAG_ORDER_BAECHA_STANDBY.getValue()) > 0);
                        if (is_order_baecha_standby) {
                            continue;
                        }
                    }

                    long n_option = getAppCore().getAppDoc().mOption;
                    int n_company_config = getAppCore().getAppDoc().mLoginInfoHttp.company_driver_config_flag;

                    // An assigned order is shown as a reorder when REORDER_VIEW_FIX is set or
                    // option bit 0x40 is clear.
                    for (long assign_id : getAppCore().getAppDoc().mAssignOrders) {
                        if (delay_order_id == assign_id) {
                            if ((n_company_config & ObjLoginInfoHttp.DRIVER_COMPANY_CONFIG_FLAG.REORDER_VIEW_FIX.getValue()) > 0
                                    || (n_option & 0x40L) <= 0) {
                                is_reorder = true;
                            }

                            // 재주문 표시가 허용되지 않은 지정 주문은 지연 풀에서 제거한다.
                            if (!is_reorder) {
                                getAppCore().getAppDoc().mDelayOrderPool.remove(delay_order_id);
                                // The return right after removal ends this pass, so orders later
                                // in the list are not counted this tick and the iterator is not
                                // used on the changed list.
                                return;
                            }
                            break;
                        }
                    }

                    recv_order = new ObjOrder();
                    recv_order.initData();
                    recv_order.setData(delay_order);
                    recv_order.m_is_reorder = is_reorder;
                    // When the pool refuses the order, continue skips the removal below, so it
                    // stays delayed and is tried again next tick.
                    if (getAppCore().getAppDoc().mRecvOrderPool.add(recv_order, getAppCore().getAppDoc().mLoginInfoHttp.driver_key) == false) {
                        continue;
                    }
                } else {
                    // 다른 배차앱에서 배차|운행|완료가 되었다면
                    // 현재 주문풀에 있는 주문을 삭제한다.
                    if ((delay_order.isRunningOrder() || delay_order.isDoneOrder())
                            && delay_order.driver_id != getAppCore().getAppDoc().mLoginInfoHttp.driver_key) {
                        // Removed from the receive pool only; continue leaves it in the delay
                        // pool.
                        getAppCore().getAppDoc().mRecvOrderPool.remove(delay_order.order_id);
                        continue;
                    }

                    // 배차 대기 주문이면 주문을 삭제한다.
                    if (delay_order.state_cd == ObjOrder.ORDER_STATE.STATE_2.ordinal()) {
                        boolean is_order_baecha_standby = ((delay_order.extra_flag & ObjOrder.EXTRA_FLAG.EXTRA_INFO_FLAG_ORDER_BAECHA_STANDBY.getValue()) > 0);
                        if (is_order_baecha_standby) {
                            // removeOrder clears every pool and sends a delete notification, like
                            // a server delete.
                            removeOrder(delay_order_id);
                            continue;
                        }
                    }

                    if (recv_order.state_cd != delay_order.state_cd
                            && delay_order.isCountingOrder()) {
                        // 수신 주문풀의 상태값을 변경한다.
                        getAppCore().getAppDoc().mRecvOrderPool.changeState(delay_order.order_id, delay_order.state_cd, delay_order.driver_order_flag);
                    }

                    recv_order.setData(delay_order);
                }

                // Updates the company baecha list, the cash request, the new-order message and the
                // bundle count for the released order.
                updateOrderStatus(recv_order);

                ProtocolSyncDriverApp.PK_ORDER_ADD packet = new ProtocolSyncDriverApp.PK_ORDER_ADD();
                // The UI is sent a PK_ORDER_ADD copied from the delayed order, so it sees the same
                // packet type as an order added without delay.
                packet.setObjCopy(delay_order);

                getAppCore().getAppDoc().mDelayOrderPool.remove(delay_order_id);
                notifyControllerWithData(IAppNotify.APP_NOTIFY.SYNC_SOCKET_RECV_PACKET, packet);
            }
        }
    }

    /**
     * Puts an order packet into the receive pool. A new order passes the standby and assignment
     * filters and is added, while an existing one may be removed, moved to another state or
     * updated. A spoken message is built from the change in either case.
     */
    private void applyOrderAdd(ProtocolSyncDriverApp.PK_ORDER_ADD packet) {
        // A null packet or an id of 0 or less is forwarded to the UI unchanged.
        if (packet == null || 0 >= packet.m_order_id) {
            notifyControllerWithData(IAppNotify.APP_NOTIFY.SYNC_SOCKET_RECV_PACKET, packet);
            return;
        }

        boolean is_reorder = false;

        ObjOrder recv_order = getAppCore().getAppDoc().mRecvOrderPool.get(packet.m_order_id);
        if (recv_order == null) {
            // 지정 대기주문은 추가하지 않음
            if (packet.m_state_cd == ObjOrder.ORDER_STATE.STATE_2.ordinal()
                    && (packet.m_extra_flag & ObjOrder.EXTRA_FLAG.EXTRA_INFO_FLAG_ORDER_BAECHA_STANDBY.getValue()) > 0) {
                return;
            }

            // Same reorder rule as processDelayOrders: REORDER_VIEW_FIX or a clear 0x40 option bit
            // makes an assigned order show as a reorder.
            int n_option = getAppCore().getAppDoc().mOption;
            int n_company_config = getAppCore().getAppDoc().mLoginInfoHttp.company_driver_config_flag;
            for (long assign_id : getAppCore().getAppDoc().mAssignOrders) {
                if (packet.m_order_id == assign_id) {
                    if ((n_company_config & ObjLoginInfoHttp.DRIVER_COMPANY_CONFIG_FLAG.REORDER_VIEW_FIX.getValue()) > 0
                            || (n_option & 0x40) <= 0) {
                        is_reorder = true;
                    }

                    // 재주문 표시가 허용되지 않은 지정 주문은 추가하지 않음
                    if (!is_reorder) {
                        return;
                    }
                    break;
                }
            }

            recv_order = new ObjOrder();
            recv_order.initData();
            recv_order.setData(packet);
            // The click lock is set before the order goes into the pool.
            getAppCore().setOrderClickLockSec(recv_order);

            String tts_msg = buildOrderChangeMessage(null, packet);
            // A refused add ends here without the TTS, the status update or the UI notification.
            if (getAppCore().getAppDoc().mRecvOrderPool.add(recv_order, getAppCore().getAppDoc().mLoginInfoHttp.driver_key) == false) {
                return;
            }

            recv_order.m_is_reorder = is_reorder;

            // 신규 주문 알림 음성 발송
            if (!TsUtil.isEmptyString(tts_msg)) {
                getAppCore().onSpeakTTS(tts_msg);
            }
        } else {
            // 다른 배차앱에서 배차/운행/완료가 되었다면
            // 현재 주문풀에 있는 주문을 삭제한다.
            if ((packet.isRunningOrder() || packet.isDoneOrder())
                    && packet.m_driver_id != getAppCore().getAppDoc().mLoginInfoHttp.driver_key) {
                getAppCore().getAppDoc().mRecvOrderPool.remove(packet.m_order_id);
                return;
            }

            // 배차 대기 주문이면 주문을 삭제한다.
            if (packet.m_state_cd == ObjOrder.ORDER_STATE.STATE_2.ordinal()
                    && (packet.m_extra_flag & ObjOrder.EXTRA_FLAG.EXTRA_INFO_FLAG_ORDER_BAECHA_STANDBY.getValue()) > 0) {
                removeOrder(packet.m_order_id);
                return;
            }

            // The message is built before setData, because it compares the old fields of
            // recv_order with the packet; after setData they would match.
            String tts_msg = buildOrderChangeMessage(recv_order, packet);
            // The pool's state change is made only when the state differs and the packet is a
            // counting order; setData still copies the rest.
            if (recv_order.state_cd != packet.m_state_cd
                    && packet.isCountingOrder()) {
                // 수신 주문풀의 상태값을 변경한다.
                getAppCore().getAppDoc().mRecvOrderPool.changeState(packet.m_order_id, packet.m_state_cd, packet.m_driver_order_flag);
            }

            recv_order.setData(packet);

            // 주문 변경 알림 음성 발송
            if (!TsUtil.isEmptyString(tts_msg)) {
                getAppCore().onSpeakTTS(tts_msg);
            }
        }

        // Runs for new and updated orders alike; the removal paths above return before it.
        updateOrderStatus(recv_order);

        notifyControllerWithData(IAppNotify.APP_NOTIFY.SYNC_SOCKET_RECV_PACKET, packet);
    }

    /**
     * Handles command 1101 after it leaves the event queue, choosing between applying the order
     * now, putting it in the auto-assign pool, or delaying it. Inside the do-while, break leads to
     * the final notification, while return leaves without notifying.
     */
    private void handleOrderAddPacket(NETHEAD _recv_head, byte[] _recv_body, int _recv_body_length) {
        ProtocolSyncDriverApp.PK_ORDER_ADD packet = new ProtocolSyncDriverApp.PK_ORDER_ADD();
        packet.parsingNetBuffer(_recv_body, 0);

        do {
            if (0 >= packet.m_order_id) break;
            // Without HTTP login info the packet is dropped with no notification.
            if (!hasLoginInfo()) return;

            int n_company_config = getAppCore().getAppDoc().mLoginInfoHttp.company_driver_config_flag;
            int n_order_delay = getAppCore().getAppDoc().mLoginInfoHttp.order_delay_sec;
            int n_random_display_max_sec = getAppCore().getAppDoc().mLoginInfoHttp.new_order_random_display_max_sec;

            // NEW_ORDER_RANDOM_DISPLAY is dropped from the local copy of the flags when no
            // positive maximum is configured. Random.nextInt throws for a bound of 0 or less, so
            // the random branch below may only run with n_random_display_max_sec > 0.
            if (n_random_display_max_sec <= 0
                    && (n_company_config & ObjLoginInfoHttp.DRIVER_COMPANY_CONFIG_FLAG.NEW_ORDER_RANDOM_DISPLAY.getValue()) > 0) {
                n_company_config &= ~ObjLoginInfoHttp.DRIVER_COMPANY_CONFIG_FLAG.NEW_ORDER_RANDOM_DISPLAY.getValue();
            }

            if (packet.m_company_id != getAppCore().getAppDoc().mLoginInfoHttp.company_id) {
                // 다른 업체 주문은 결제 방식을 확인한다.
                if (!packet.isCheckPayTypeOrder(getAppCore().getAppDoc().mCompanyCallList)) return;
            }

            // 접수대기 상태가 아니면 들어온 상태로 처리한다.
            if (ObjOrder.ORDER_STATE.STATE_2.ordinal() != packet.m_state_cd) {
                // delay된 주문에서 제거
                getAppCore().getAppDoc().mDelayOrderPool.remove(packet.m_order_id);

                applyOrderAdd(packet);
                return;
            }

            // 배정 단계가 있는 대표 주문은 자동배정 풀에 추가한다.
            if (0 < packet.m_assign_step
                    && (packet.m_order_id == packet.m_bind_order_id || 0 == packet.m_bind_order_id)) {
                addAutoAssignOrder(packet);
                notifyControllerWithData(IAppNotify.APP_NOTIFY.SYNC_SOCKET_RECV_PACKET, packet);
                return;
            }

            // 주문지연 설정이 없다면 신규 적용한다.
            if (n_order_delay <= 0
                    && (n_company_config & ObjLoginInfoHttp.DRIVER_COMPANY_CONFIG_FLAG.NEW_ORDER_RANDOM_DISPLAY.getValue()) <= 0) {
                applyOrderAdd(packet);
                return;
            }

            // 주문지연
            ObjOrder delay_order = getAppCore().getAppDoc().mDelayOrderPool.get(packet.m_order_id);
            if (delay_order == null) {
                delay_order = new ObjOrder();
                delay_order.initData();
                delay_order.setData(packet);

                getAppCore().setOrderClickLockSec(delay_order);

                // Without random display the count keeps the value initData gave it.
                int n_delay_count;
                if ((n_company_config & ObjLoginInfoHttp.DRIVER_COMPANY_CONFIG_FLAG.NEW_ORDER_RANDOM_DISPLAY.getValue()) > 0) {
                    // The start count is a random value in -n_random_display_max_sec..0. Example:
                    // a maximum of 5 and order_delay_sec of 3 start the count at -5..0, and since
                    // processDelayOrders adds 1 per tick before comparing, the order is released
                    // after 3 to 8 one-second ticks.
                    n_delay_count = -1 * new Random().nextInt(n_random_display_max_sec + 1);
                    if (n_delay_count > n_random_display_max_sec) {
                        n_delay_count = -1 * n_random_display_max_sec;
                    }

                    delay_order.delay_count = n_delay_count;

                    // A negative delay lowers the start count further. Example: a maximum of 5 and
                    // a delay of -2 start the count at -7..-2, and since the release threshold is
                    // also -2, the order goes out after 1 to 5 ticks.
                    if (n_order_delay < 0) {
                        delay_order.delay_count += n_order_delay;
                    }
                }

                getAppCore().getAppDoc().mDelayOrderPool.add(delay_order, getAppCore().getAppDoc().mLoginInfoHttp.driver_key);
            } else {
                delay_order.setData(packet);
            }
        } while (false);

        notifyControllerWithData(IAppNotify.APP_NOTIFY.SYNC_SOCKET_RECV_PACKET, packet);
    }

    /**
     * Only accepted orders with a positive id are stored; an existing entry is updated in place
     * and passed to add again.
     */
    private void addAutoAssignOrder(ProtocolSyncDriverApp.PK_ORDER_ADD packet) {
        if (packet != null && packet.isAcceptOrder()) {
            if (0 < packet.m_order_id) {
                ObjOrder assign_order = getAppCore().getAppDoc().mAutoAssignOrderPool.get(packet.m_order_id);
                if (assign_order == null) {
                    assign_order = new ObjOrder();
                    assign_order.initData();
                }

                assign_order.setData(packet);
                getAppCore().getAppDoc().mAutoAssignOrderPool.add(assign_order, getAppCore().getAppDoc().mLoginInfoHttp.driver_key);
            }
        }
    }

    /**
     * Runs after an order enters or changes in the receive pool, keeping the company baecha list,
     * the cash-point request, the new-order message and the bundle count in step with it.
     */
    private void updateOrderStatus(ObjOrder recv_order) {
        if (!hasLoginInfo() || recv_order == null) {
            return;
        }

        // 업체 배차주문 목록 갱신
        if (!recv_order.isRunningOrder()) {
            if (getAppCore().getAppDoc().mCompanyBaechaOrders != null
                    && getAppCore().getAppDoc().mCompanyBaechaOrders.containsKey(recv_order.order_id)) {
                getAppCore().getAppDoc().mCompanyBaechaOrders.remove(recv_order.order_id);
                notifyCompanyOrderListChange();
            }
        } else if (recv_order.isFlagCompanyBaechaOrder()
                && !getAppCore().getAppDoc().mCompanyBaechaOrders.containsKey(recv_order.order_id)) {
            // A newly running company baecha order is listed and marks list data as changed, so
            // notifyCompanyOrderListChange can refresh the list when the last one leaves.
            getAppCore().getAppDoc().mCompanyBaechaOrders.put(recv_order.order_id, getAppCore().getAppDoc().mLoginInfoHttp.driver_key);
            getAppCore().getAppDoc().setChangeListData(true);
        }

        // A finished order triggers a fresh cash-point request.
        if (recv_order.isDoneOrder()) {
            getAppCore().setRequestCashPoint(true);
        }

        // 신규 주문 알림 메시지 표시
        if (getAppCore().isShowOrderSound(recv_order) && (getAppCore().getAppDoc().mOption & 0x10000000) > 0) {
            String arv_address = recv_order.arv_locate_address;
            int address_view_type = getAppCore().getAppDoc().mAddressViewType;
            // View type 2 shows both addresses, for example "A / B"; type 1 shows the alternative
            // address alone when it is not empty.
            if (2 == address_view_type) {
                if (!TsUtil.isEmptyString(recv_order.arv_locate_alternative_address)) {
                    arv_address = arv_address + " / " + recv_order.arv_locate_alternative_address;
                }
            } else if (1 == address_view_type && !recv_order.arv_locate_alternative_address.equals("")) {
                arv_address = recv_order.arv_locate_alternative_address;
            }

            int n_company_app_config = getAppCore().getAppDoc().mLoginInfoHttp.company_driver_app_config_flag;
            int n_driver_config = getAppCore().getAppDoc().mLoginInfoHttp.driver_config_flag;
            // The memo is masked when the company hides it and the driver has not turned it back
            // on, or when the order's flag masks address details.
            boolean is_memo_hidden = ((n_company_app_config & ObjLoginInfoHttp.DRIVER_APP_CONFIG_FLAG.ORDER_ARV_LOCATE_MEMO_HIDE.getValue()) > 0
                    && (ObjLoginInfoHttp.DRIVER_CONFIG_FLAG.ORDER_ARV_LOCATE_MEMO_VISIBLE.getValue() & n_driver_config) <= 0)
                    || (recv_order.extra_flag & ObjOrder.EXTRA_FLAG.EXTRA_INFO_FLAG_MASK_ORDER_ADDR_DETAIL.getValue()) > 0;
            String arv_text = arv_address + " " + (is_memo_hidden ? "*****" : recv_order.arv_locate_memo);
            getAppCore().getService().viewOrderMessage("신규주문", recv_order.dpt_locate_name, "도 : " + arv_text);
        }

        // 묶음 대표 주문이면 묶인 주문 수를 갱신한다.
        if (recv_order.isAcceptOrder() && recv_order.order_id == recv_order.bind_order_id) {
            int bind_count = 0;
            for (ObjOrder order : getAppCore().getAppDoc().mRecvOrderPool.getList()) {
                if (order.bind_order_id == recv_order.order_id) {
                    bind_count++;
                }
            }
            recv_order.bind_order_count = bind_count;
        }
    }

    private void sendAlivePacket() {
        if (!isSocketConnected()) return;
        if (!isSocketLoginOK()) return;

        // Sent only while logged in; the two fixed arguments are passed as they stand.
        ProtocolSyncDriverApp.PK_ALIVE packet = new ProtocolSyncDriverApp.PK_ALIVE(132, 992);
        sendPacketToSocketServer(packet);
    }

    /**
     * Reports the current fix with a reverse-geocoded address, but only while logged in, only when
     * the real-time server isn't connected and the socket is allowed for locations, and only when
     * the fix moved since the last report.
     */
    private void sendLocationReport(boolean is_first) {
        try {
            if (!isSocketConnected()) return;
            if (!isSocketLoginOK()) return;
            if (getAppCore() == null) return;
            if (getAppCore().getGpsItem() == null) return;
            if (getAppCore().isAppExit()) return;

            if (getAppCore().isRealConnected()) {
                return;
            }
            if (!getAppCore().getReleaseRealServer().isSendSocketLocate()) {
                return;
            }

            Location gps_item = getAppCore().getGpsItem();

            // 이전 좌표와 현재 좌표 비교
            if (gps_item != null) {
                if (gps_item.getLongitude() != sendLastLocateX || gps_item.getLatitude() != sendLastLocateY) {
                    StringBuffer sbuffer = new StringBuffer();
                    StringBuffer sbufferMore = new StringBuffer();
                    List<Address> listAddress;
                    String sUserAddr = "";

                    try {
                        if (m_geo_coder == null) {
                            // The Geocoder takes the current activity as its context.
                            m_geo_coder = new Geocoder(getAppCore().getAppCurrentActivity());
                        }

                        listAddress = m_geo_coder.getFromLocation(gps_item.getLatitude(), gps_item.getLongitude(), 1);

                        // The address text joins every address line of each result with single
                        // spaces.
                        for (Address address : listAddress) {
                            final int maxAddressLineIndex = address.getMaxAddressLineIndex();

                            for (int i = 0; i <= maxAddressLineIndex; ++i) {
                                if (sbuffer.length() > 0) {
                                    sbuffer.append(" ");
                                }
                                sbuffer.append(address.getThoroughfare());

                                if (sbufferMore.length() > 0) {
                                    sbufferMore.append(" ");
                                }
                                sbufferMore.append(address.getAddressLine(i));
                            }
                        }

                        sUserAddr = sbufferMore.toString();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // The literal is removed first with its trailing space and then alone, so a
                    // copy without a space is removed as well.
                    if (sUserAddr.contains("대한민국 ")) {
                        sUserAddr = sUserAddr.replace("대한민국 ", "");
                    }
                    if (sUserAddr.contains("대한민국")) {
                        sUserAddr = sUserAddr.replace("대한민국", "");
                    }
                    try {
                        // With more than one word, every occurrence of the first word is removed;
                        // "Seoul Gangnam" becomes " Gangnam".
                        String[] splitText = sUserAddr.split(" ");
                        if (splitText != null && 1 < splitText.length) {
                            sUserAddr = sUserAddr.replace(splitText[0], "");
                        }
                    } catch (Exception in) {
                    }

                    // Attendance 0 is sent as 4, 2 as 2 and every other value as 0.
                    int attend_state_on;
                    if (getAppCore().getAppDoc().mLoginInfoHttp.driver_attend == 0) {
                        attend_state_on = 4;
                    } else if (2 == getAppCore().getAppDoc().mLoginInfoHttp.driver_attend) {
                        attend_state_on = 2;
                    } else {
                        attend_state_on = 0;
                    }

                    // The new coordinates are stored before the send, so the next report goes out
                    // only after the fix moves again.
                    sendLastLocateX = gps_item.getLongitude();
                    sendLastLocateY = gps_item.getLatitude();

                    int driver_key = 0;
                    if (getAppCore().getAppDoc() != null) {
                        if (getAppCore().getAppDoc().mLoginInfoHttp != null) {
                            driver_key = getAppCore().getAppDoc().mLoginInfoHttp.driver_key;
                        }
                    }

                    ProtocolSyncDriverApp.PK_LOCATE packet = new ProtocolSyncDriverApp.PK_LOCATE(driver_key, 0, attend_state_on,
                            (int) gps_item.getAccuracy(), gps_item.getLongitude(), gps_item.getLatitude(), sUserAddr);
                    sendPacketToSocketServer(packet);
                }
            }
        } catch (Exception e) {
        }
    }

    private void logDebug(String TAG, String LOG) {
        Log.d("ModelSyncServer Log ", TAG + ":" + LOG);
    }

    /**
     * The AppCore singleton can be null after release, which is why many callers check it.
     */
    private AppCore getAppCore() {
        return AppCore.getInstance();
    }

    private SocketConnectionSyncServer getSocketConnectionInstance() {
        return m_socket_connection;
    }

    /**
     * Runs every tenth watchdog tick, and only when FORCED_ORDER_ASSIGN_HIDE_OTHER is set. It
     * returns true only when this call removed the last company baecha entry, since the list had
     * at least one entry before.
     */
    private boolean pruneCompanyBaechaOrders() {
        if (getAppCore() == null) {
            return false;
        }
        if (getAppCore().getAppDoc() == null) {
            return false;
        }
        if (!hasLoginInfo()) {
            return false;
        }

        if ((getAppCore().getAppDoc().mLoginInfoHttp.company_driver_config_flag & ObjLoginInfoHttp.DRIVER_COMPANY_CONFIG_FLAG.FORCED_ORDER_ASSIGN_HIDE_OTHER.getValue()) <= 0) {
            return false;
        }

        if (getAppCore().getAppDoc().mCompanyBaechaOrders.size() <= 0) {
            return false;
        }

        // 주문리스트에서 삭제되었거나 업체 배차 운행건이 아닌 주문을 업체배차 목록에서도 삭제한다.
        for (long company_baecha_id : getAppCore().getAppDoc().mCompanyBaechaOrders.keySet()) {
            ObjOrder recv_order = getAppCore().getAppDoc().mRecvOrderPool.get(company_baecha_id);
            if (recv_order == null) {
                getAppCore().getAppDoc().mCompanyBaechaOrders.remove(company_baecha_id);
                break;
            } else if (!recv_order.isFlagCompanyBaechaOrder() || !recv_order.isRunningOrder()) {
                getAppCore().getAppDoc().mCompanyBaechaOrders.remove(company_baecha_id);
                break;
            }
        }

        return getAppCore().getAppDoc().mCompanyBaechaOrders.size() <= 0;
    }

    /**
     * With no AppCore or no main activity this returns true, so the watchdog treats a missing main
     * activity as finishing and shuts the model down.
     */
    private boolean isAppMainFinishing() {
        if (getAppCore() != null) {
            if (getAppCore().getAppMainActivity() != null) {
                return (getAppCore().getAppMainActivity().isFinishing());
            }
        }

        return true;
    }

    /**
     * True only when AppCore, its document and the HTTP login info all exist; most order handlers
     * need that login info.
     */
    private boolean hasLoginInfo() {
        if (getAppCore() == null) {
            return false;
        }
        if (getAppCore().getAppDoc() == null) {
            return false;
        }

        return (getAppCore().getAppDoc().mLoginInfoHttp != null);
    }

    private boolean isWatchDogRunning() {
        return (m_timer_watch_dog != null);
    }

    /**
     * Runs on the Timer thread once a second. Delayed orders are processed on every tick; every
     * fifth tick sends a location report or reconnects, every tenth prunes the company list, and
     * the alive packet goes out when the counter passes 50.
     */
    private void onWatchDogTick() {
        if (m_is_shut_down) return;

        processDelayOrders();

        m_n_timer_tick_send_alive++;
        if (m_n_timer_tick_send_alive % 5 == 0) {
            if (isSocketConnected()) {
                sendLocationReport(false);
            } else {
                if (m_is_socket_connecting || m_is_login_info_reconnecting) {
                    // This return skips the pruning, the alive packet, the finishing check and the
                    // alarm replay for this tick while a connect or login-info request is pending.
                    return;
                }

                // 소켓이 종료되었다면 재접속 요청한다.
                reconnectSocket();
            }

            if (m_n_timer_tick_send_alive % 10 == 0) {
                boolean had_changed = pruneCompanyBaechaOrders();
                if (had_changed) {
                    notifyController(IAppNotify.APP_NOTIFY.LIST_DATA_CHANGE);
                }
            }

            // The counter is a multiple of 5 here, so the alive packet goes out at 55 and the
            // counter resets; this gives one alive packet every 55 seconds.
            if (50 < m_n_timer_tick_send_alive) {
                // Alive 패킷 전송
                if (isSocketConnected()) {
                    sendAlivePacket();
                }

                m_n_timer_tick_send_alive = 0;
            }

            // Checked every fifth tick; a finishing main activity stops the watchdog, drops the
            // socket and sends an empty shutdown event.
            if (isAppMainFinishing()) {
                releaseModel();

                // 강제 종료 처리
                ProtocolSyncDriverApp.PK_SHUTDOWN shutdown = new ProtocolSyncDriverApp.PK_SHUTDOWN("", "", "");
                notifyControllerWithData(IAppNotify.APP_NOTIFY.SYNC_SOCKET_SHUT_DOWN, shutdown);
            }
        }

        // 배차미승인 알림이 되었다면 음성 반복 알림이 필요할 경우를 확인한다.
        if (hasLoginInfo()) {
            if (!getAppCore().isAppExit()) {
                if ((getAppCore().getAppDoc().mLoginInfoHttp.company_driver_config_flag &
                        ObjLoginInfoHttp.DRIVER_COMPANY_CONFIG_FLAG.NOTIFY_REPLAY.getValue()) > 0) {
                    // With a cycle of 30, the reminder is spoken every 30 ticks, that is every 30
                    // seconds; the counter keeps its value while the flag is off.
                    int n_alarm_cycle = getAppCore().getAppDoc().mLoginInfoHttp.notify_repeat_alarm;
                    if (n_alarm_cycle > 0) {
                        m_check_notify_alarm_cycle++;
                        if (m_check_notify_alarm_cycle >= n_alarm_cycle) {
                            m_check_notify_alarm_cycle = 0;
                            speakUnconfirmedBaecha();
                        }
                    }
                }
            }
        }
    }

    /**
     * Any existing timer is cancelled first, so at most one watchdog runs; the first tick comes
     * after one period.
     */
    private void startWatchDog() {
        stopWatchDog();

        if (m_timer_watch_dog == null) {
            m_timer_watch_dog = new Timer();
            m_timer_task_watch_dog = new TimerTask() {
                @Override
                public void run() {
                    onWatchDogTick();
                }
            };

            m_timer_watch_dog.schedule(m_timer_task_watch_dog, TM_WATCH_DOG,
                    TM_WATCH_DOG);
        }
    }

    /**
     * Cancels both the task and the timer and sets them to null; it does nothing when none is
     * running.
     */
    private void stopWatchDog() {
        if (m_timer_task_watch_dog != null) {
            m_timer_task_watch_dog.cancel();
            m_timer_task_watch_dog = null;
        }

        if (m_timer_watch_dog != null) {
            m_timer_watch_dog.cancel();
            m_timer_watch_dog = null;
        }
    }

    /**
     * Asks for a list refresh once the last company baecha order is gone, but only when other
     * orders are hidden and a change is pending; clearing the change flag keeps it to one refresh
     * per change.
     */
    private void notifyCompanyOrderListChange() {
        // 업체건을 화면에서 감추는 경우이고 업체건이 없어지면 리스트 갱신 요청
        do {
            if ((getAppCore().getAppDoc().mLoginInfoHttp.company_driver_config_flag & ObjLoginInfoHttp.DRIVER_COMPANY_CONFIG_FLAG.FORCED_ORDER_ASSIGN_HIDE_OTHER.getValue()) <= 0)
                break;
            if (!getAppCore().getAppDoc().isHaveChangeListData()) break;
            if (getAppCore().getAppDoc().mCompanyBaechaOrders.size() > 0) break;

            getAppCore().getAppDoc().setChangeListData(false);
            notifyController(IAppNotify.APP_NOTIFY.LIST_DATA_CHANGE);
        } while(false);
    }

    /**
     * On the sync thread it asks the HTTP server for fresh login info; the response handler runs
     * on the same looper and reconnects the socket if it is still down. Without login info nothing
     * is sent and the reconnecting flag stays false.
     */
    private void requestLoginInfoAndReconnect() {
        m_sync_handler.post(new Runnable() {
            @Override
            public void run() {
                if (hasLoginInfo()) {
                    m_is_login_info_reconnecting = true;

                    String[] url_tags = {
                            "app_version=" + IntroViewModel.APP_VERSION,
                            "driver_id=" + getAppCore().getAppDoc().mLoginInfoHttp.driver_key
                    };

                    getAppCore().onRequestJsonData(ProtocolHttpRest.HTTP.DRIVER_LOGIN_INFO, null, url_tags,
                            null, false, new Handler(Looper.myLooper()) {
                                @Override
                                public void handleMessage(Message msg) {
                                    do {
                                        if (msg == null) break;
                                        if (msg.obj == null) break;

                                        // Only a response whose text is empty goes on to the
                                        // reconnect.
                                        if (msg.obj.toString().equals("")) {
                                            if (!isSocketConnected()) {
                                                // 소켓 서버 인스턴스 및 IP/PORT 접속정보 재설정

                                                if (getAppCore().restartSocketServer()) {
                                                    // Same steps as connectServer(false), with the
                                                    // connecting flag guarding against a parallel
                                                    // attempt.
                                                    if (m_socket_connection == null) {
                                                        initModel();
                                                    }

                                                    if (m_is_socket_connecting == false) {
                                                        getAppCore().m_is_order_list_set = false;
                                                        m_is_socket_connecting = true;
                                                        m_socket_connection.makeConnection(m_server_ip, m_server_port);

                                                        if (!isWatchDogRunning()) {
                                                            startWatchDog();
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    } while(false);
                                    // Cleared after every response, including ones that did not
                                    // reconnect, so the watchdog can try again.
                                    m_is_login_info_reconnecting = false;
                                }
                            });
                }
            }
        });
    }

    /**
     * Posts the current location with the order id to DRIVER_LOCATE_SET, only when is_send_locate
     * is 1 and a current location exists.
     */
    private void sendLocateUpdate(long order_id) {
        do {
            if (!hasLoginInfo()) break;
            if (1 != getAppCore().getAppDoc().mLoginInfoHttp.is_send_locate) break;
            if (getAppCore().getLocationService() == null) break;

            Location current_locate = getAppCore().getLocationService().getCurrentLocation();
            if (current_locate == null) break;

            String[] url_tags = {
                    "locate_crypt_x=" + current_locate.getLongitude(),
                    "locate_crypt_y=" + current_locate.getLatitude(),
                    "data_key=" + order_id
            };

            getAppCore().onRequestJsonData(ProtocolHttpRest.HTTP.DRIVER_LOCATE_SET, null, url_tags,
                    null, false, null);
        } while(false);
    }

    /**
     * Speaks a reminder when any company baecha order in STATE_3 or STATE_4 is running without bit
     * 8 of driver_order_flag; it stops early when the company list is empty.
     */
    private void speakUnconfirmedBaecha() {
        do {
            if (getAppCore().getAppDoc().mCompanyBaechaOrders.size() <= 0) break;

            ContainerOrderPool recv_order_pool = getAppCore().getAppDoc().mRecvOrderPool;

            ArrayList<ObjOrder> order_list = null;
            if (recv_order_pool.getList() != null) {
                // The loop reads a copy of the pool list, so changes to the pool during the scan
                // don't affect it.
                order_list = new ArrayList<>(recv_order_pool.getList());
            }
            if (order_list == null) break;

            boolean is_unconfirmed_baecha = false;
            for (ObjOrder order : order_list) {
                if (order != null) {
                    if (order.isRunningOrder()) {
                        if (ObjOrder.ORDER_STATE.STATE_3.ordinal() == order.state_cd
                                || ObjOrder.ORDER_STATE.STATE_4.ordinal() == order.state_cd) {
                            if (order.isFlagCompanyBaechaOrder()) {
                                if ((order.driver_order_flag & 8) <= 0) {
                                    is_unconfirmed_baecha = true;
                                    break;
                                }
                            }
                        }
                    }
                }
            }//end loop

            if (is_unconfirmed_baecha) {
                if (getAppCore().getService() != null) {
                    getAppCore().getService().onSpeakTTS("확인 안한 개별 배차건이 있습니다.", true);
                }
            }
        } while(false);
    }

    /**
     * Builds the spoken text for an order change: with a known order a state phrase, then a list
     * of changed fields, then a package-ready phrase; without one, a phrase only for this driver's
     * running orders or for done orders. It returns an empty string when nothing applies.
     */
    private String buildOrderChangeMessage(ObjOrder recv_order, ProtocolSyncDriverApp.PK_ORDER_ADD packet) {
        String tts_msg = "";

        if (recv_order != null) {
            if ((recv_order.isRunningOrder() || recv_order.isDoneOrder())
                    && (packet.isCancelOrder() || packet.isWaitOrder())) {
                tts_msg = recv_order.dpt_locate_name + ", 오더가, 취소 되었습니다.";
            } else if (recv_order.state_cd != packet.m_state_cd && packet.isRunningOrder()) {
                if (ObjOrder.ORDER_STATE.STATE_3.ordinal() == packet.m_state_cd) {
                    tts_msg = packet.m_dpt_locate_name + ", 오더, 가배차건이 있습니다.";
                } else if (ObjOrder.ORDER_STATE.STATE_4.ordinal() == packet.m_state_cd) {
                    tts_msg = recv_order.dpt_locate_name + ", 오더가 배차 되었습니다.";
                } else if (ObjOrder.ORDER_STATE.STATE_5.ordinal() == packet.m_state_cd) {
                    tts_msg = recv_order.dpt_locate_name + ", 오더가 픽업 처리 되었습니다.";
                }
            } else if (!recv_order.isDoneOrder() && packet.isDoneOrder()) {
                tts_msg = recv_order.dpt_locate_name + ", 오더가 완료 되었습니다.";
            }

            // A masked arrival address ends the work after the state phrase, so no field changes
            // are read out.
            if (packet.m_arv_locate_address.contains("***********")) {
                return tts_msg;
            }

            if (packet.isRunningOrder() || packet.isDoneOrder()) {
                boolean is_tts_send = false;

                String change_message = "";

                // 도착지명이 변경되었을 경우
                if (!recv_order.arv_locate_name.trim().equalsIgnoreCase(packet.m_arv_locate_name.trim())) {
                    change_message = change_message + "[도착지]";

                    is_tts_send = true;
                }

                // 금액이 변경되었을 경우
                if (recv_order.customer_cost != packet.m_customer_cost) {
                    if (is_tts_send) {
                        change_message += " , ";
                    }

                    change_message = change_message + "[상품금액]";

                    is_tts_send = true;
                }

                // 결제방법이 변경되었을 경우
                if (recv_order.customer_pay_type_cd != packet.m_customer_pay_type_cd) {
                    if (is_tts_send) {
                        change_message += " , ";
                    }

                    change_message = change_message + "[결제방법]";

                    is_tts_send = true;
                }

                // 배달요금이 변경되었을 경우
                if (recv_order.shop_cost != packet.m_shop_cost) {
                    if (is_tts_send) {
                        change_message += " , ";
                    }

                    change_message = change_message + "[배달요금]";

                    is_tts_send = true;
                }

                // 배달특이사항 메모가 변경되었을 경우
                if (!recv_order.shop_request_memo.trim().equalsIgnoreCase(packet.m_shop_request_memo.trim())) {
                    if (is_tts_send) {
                        change_message += " , ";
                    }

                    change_message = change_message + "[배달메모]";

                    is_tts_send = true;
                }

                // 콜수수료가 변경되었을 경우
                if (recv_order.driver_order_fee != packet.m_driver_order_fee) {
                    if (is_tts_send) {
                        change_message += " , ";
                    }

                    change_message = change_message + "[콜수수료]";

                    is_tts_send = true;
                }

                // 배달요청시간이 변경되었을 경우
                if (recv_order.shop_request_time != packet.m_shop_request_time) {
                    if (is_tts_send) {
                        change_message += " , ";
                    }

                    change_message = change_message + "[배달요청시간]";

                    is_tts_send = true;
                }

                // Changed fields are joined with " , "; changed arrival name and delivery fee give
                // "[도착지] , [배달요금]" before the suffix, led by the departure name when there is no
                // state phrase.
                if (is_tts_send) {
                    if (TsUtil.isEmptyString(tts_msg)) {
                        tts_msg = recv_order.dpt_locate_name + change_message + "이 변경되었습니다.";
                    } else {
                        tts_msg = tts_msg + change_message + "이 변경되었습니다.";
                    }
                }

                int old_extra_flag = recv_order.extra_flag;
                int new_extra_flag = packet.m_extra_flag;
                // Only a transition of the package-ready bit is spoken; other flag changes add
                // nothing.
                if (old_extra_flag != new_extra_flag) {
                    if ((old_extra_flag & ObjOrder.EXTRA_FLAG.EXTRA_INFO_FLAG_DELIVERY_PACKEAGE_READY.getValue()) <= 0
                            && (new_extra_flag & ObjOrder.EXTRA_FLAG.EXTRA_INFO_FLAG_DELIVERY_PACKEAGE_READY.getValue()) > 0) {
                        if (TsUtil.isEmptyString(tts_msg)) {
                            tts_msg = recv_order.dpt_locate_name + "[음식]이 준비 되었습니다.";
                        } else {
                            tts_msg = tts_msg + "[음식]이 준비 되었습니다.";
                        }
                    } else if ((old_extra_flag & ObjOrder.EXTRA_FLAG.EXTRA_INFO_FLAG_DELIVERY_PACKEAGE_READY.getValue()) > 0
                            && (new_extra_flag & ObjOrder.EXTRA_FLAG.EXTRA_INFO_FLAG_DELIVERY_PACKEAGE_READY.getValue()) <= 0) {
                        if (TsUtil.isEmptyString(tts_msg)) {
                            tts_msg = recv_order.dpt_locate_name + "[음식]이 준비가 취소되었습니다.";
                        } else {
                            tts_msg = tts_msg + "[음식]이 준비가 취소되었습니다.";
                        }
                    }
                }//end if
            }//end if

            return tts_msg;
        } else if (packet.isRunningOrder()) {
            // Another driver's running order gets no message.
            if (packet.m_driver_id != getAppCore().getAppDoc().mLoginInfoHttp.driver_key) {
                return tts_msg;
            }

            if (ObjOrder.ORDER_STATE.STATE_3.ordinal() == packet.m_state_cd) {
                tts_msg = packet.m_dpt_locate_name + ", 오더, 가배차건이 있습니다.";
            } else if (ObjOrder.ORDER_STATE.STATE_4.ordinal() == packet.m_state_cd) {
                tts_msg = packet.m_dpt_locate_name + ", 오더, 배차건이 있습니다.";
            } else if (ObjOrder.ORDER_STATE.STATE_5.ordinal() == packet.m_state_cd) {
                tts_msg = packet.m_dpt_locate_name + ", 오더, 픽업건이 있습니다.";
            }
        } else if (packet.isDoneOrder()) {
            tts_msg = packet.m_dpt_locate_name + ", 오더가 완료 되었습니다.";
        }

        return tts_msg;
    }

    /**
     * Local removal for orders that become standby; it builds a delete packet so the UI gets the
     * same notification as a server delete. An id of 0 or less skips the cleanup and only
     * notifies.
     */
    private void removeOrder(long _order_id) {
        ProtocolSyncDriverApp.PK_ORDER_DEL packet = new ProtocolSyncDriverApp.PK_ORDER_DEL();
        packet.m_order_id = _order_id;

        do {
            if (0 >= _order_id)  break;
            ObjOrder recv_order = getAppCore().getAppDoc().mRecvOrderPool.get(packet.m_order_id);

            // 모든 풀에서 제거
            getAppCore().getAppDoc().mDelayOrderPool.remove(packet.m_order_id);
            getAppCore().getAppDoc().mRecvOrderPool.remove(packet.m_order_id);
            getAppCore().getAppDoc().mAutoAssignOrderPool.remove(packet.m_order_id);

            // 자동요청 배차주문에 대한 배차거부/배차취소
            ObjOrder auto_recv_order = getAppCore().getAppDoc().getAutoAssignOrder();
            if (auto_recv_order != null && auto_recv_order.order_id == packet.m_order_id) {
                getAppCore().getAppDoc().setAutoAssignOrder(null);
                notifyControllerWithData(IAppNotify.APP_NOTIFY.SYNC_SOCKET_ASSIGN_DEL_PACKET, packet.m_order_id);
            }

            // 업체 배차주문에 대한 배차거부/배차취소
            if (getAppCore().getAppDoc().mCompanyBaechaOrders != null
                    && getAppCore().getAppDoc().mCompanyBaechaOrders.containsKey(recv_order.order_id)) {
                getAppCore().getAppDoc().mCompanyBaechaOrders.remove(recv_order.order_id);
                notifyCompanyOrderListChange();
            }

            // 배차는 단 한개임
            ObjOrder baecha_order = getAppCore().getAppDoc().getBaechaOrder();
            // The stored baecha order is cleared when it is this order.
            if (baecha_order != null && baecha_order.order_id == packet.m_order_id) {
                getAppCore().getAppDoc().setBaechaOrder(null, 0);

                // 일반 연결주문건을 배차취소하면
                if (0 < baecha_order.bind_order_id) {
                    // 로컬 팩연결건 정보를 삭제한다.
                    getAppCore().getAppDoc().mOrderPackList.clear();
                }
            }

        } while (false);

        // 삭제된 주문번호를 클라이언트에 전송함
        notifyControllerWithData(IAppNotify.APP_NOTIFY.SYNC_SOCKET_RECV_PACKET, packet);
    }

    /**
     * Handles command 1102 from the event queue. A running or finished order announces the cancel
     * and asks for cash points again; every pool, the auto-assign order, the company list and the
     * baecha order then drop the id.
     */
    private void handleOrderDelete(NETHEAD _recv_head, byte[] _recv_body) {
        ProtocolSyncDriverApp.PK_ORDER_DEL packet = new ProtocolSyncDriverApp.PK_ORDER_DEL();
        packet.parsingNetBuffer(_recv_body, 0);

        do {
            if (0 >= packet.m_order_id)  break;
            ObjOrder recv_order = getAppCore().getAppDoc().mRecvOrderPool.get(packet.m_order_id);

            if (recv_order != null) {
                if (recv_order.isRunningOrder() || recv_order.isDoneOrder()) {
                    getAppCore().setRequestCashPoint(true);
                    getAppCore().onSpeakTTS(recv_order.dpt_locate_name + ", 오더가, 취소 되었습니다.");
                }
            }

            // 모든 풀에서 제거
            getAppCore().getAppDoc().mDelayOrderPool.remove(packet.m_order_id);
            getAppCore().getAppDoc().mRecvOrderPool.remove(packet.m_order_id);
            getAppCore().getAppDoc().mAutoAssignOrderPool.remove(packet.m_order_id);

            // 자동요청 배차주문에 대한 배차거부/배차취소
            ObjOrder assign_order = getAppCore().getAppDoc().getAutoAssignOrder();
            if (assign_order != null && assign_order.order_id == packet.m_order_id) {
                getAppCore().getAppDoc().setAutoAssignOrder(null);
                notifyControllerWithData(IAppNotify.APP_NOTIFY.SYNC_SOCKET_ASSIGN_DEL_PACKET, packet.m_order_id);
            }

            // 업체 배차주문에 대한 배차거부/배차취소
            if (getAppCore().getAppDoc().mCompanyBaechaOrders != null
                    && getAppCore().getAppDoc().mCompanyBaechaOrders.containsKey(packet.m_order_id)) {
                getAppCore().getAppDoc().mCompanyBaechaOrders.remove(packet.m_order_id);
                notifyCompanyOrderListChange();
            }

            ObjOrder baecha_order = getAppCore().getAppDoc().getBaechaOrder();
            // 배차는 단 한개임
            if (baecha_order != null && baecha_order.order_id == packet.m_order_id) {
                getAppCore().getAppDoc().setBaechaOrder(null, 0);

                // 일반 연결주문건을 배차취소하면
                if (0 < baecha_order.bind_order_id) {
                    // 로컬 팩연결건 정보를 삭제한다.
                    getAppCore().getAppDoc().mOrderPackList.clear();
                }
            }

        } while (false);

        // 삭제된 주문번호를 클라이언트에 전송함
        notifyControllerWithData(IAppNotify.APP_NOTIFY.SYNC_SOCKET_RECV_PACKET, packet);
    }

    /**
     * Handles command 1201 from the event queue. STATE_3 goes to handleNewAssign and STATE_4 to
     * handleAssignStateFour; other states change no pool. Any positive id is confirmed over HTTP
     * with flag 16.
     */
    private void handleServerBaechaAssign(NETHEAD _recv_head, byte[] _recv_body) {
        ProtocolSyncDriverApp.PK_SERVER_BAECHA_ASSIGN packet = new ProtocolSyncDriverApp.PK_SERVER_BAECHA_ASSIGN();
        packet.parsingNetBuffer(_recv_body, 0);

        do {
            if (0 >= packet.m_order_id)  break;

            getAppCore().getAppDoc().mDelayOrderPool.remove(packet.m_order_id);

            ObjOrder.ORDER_STATE order_state = ObjOrder.ORDER_STATE.fromOrdinal(packet.m_state_cd);
            if (ObjOrder.ORDER_STATE.STATE_3 == order_state) {
                // 가배차 건을 수신 주문 풀에 추가함
                handleNewAssign(packet);
            } else if (ObjOrder.ORDER_STATE.STATE_4 == order_state) {
                // 배차 신규건을 수신 주문풀에 추가함
                handleAssignStateFour(packet);
            }

            // 서버에 배차에 대한 확인여부 전송
            sendBaechaConfirm(packet.m_order_id, 16);
        } while (false);
    }

    /**
     * Handles command 1203 by dropping the order from the company list and clearing it as baecha
     * order when it matches; the packet is forwarded in every case.
     */
    private void handleBaechaDenyResponse(NETHEAD _recv_head, byte[] _recv_body) {
        ProtocolSyncDriverApp.PK_SERVER_BAECHA_DENY_RES packet = new ProtocolSyncDriverApp.PK_SERVER_BAECHA_DENY_RES();
        packet.parsingNetBuffer(_recv_body, 0);

        do {
            if (0 >= packet.m_order_id)  break;

            if (getAppCore().getAppDoc().mCompanyBaechaOrders != null) {
                if (getAppCore().getAppDoc().mCompanyBaechaOrders.containsKey(packet.m_order_id)) {
                    getAppCore().getAppDoc().mCompanyBaechaOrders.remove(packet.m_order_id);
                    notifyCompanyOrderListChange();
                }
            }

            ObjOrder baecha_order = getAppCore().getAppDoc().getBaechaOrder();
            if (baecha_order != null && baecha_order.order_id == packet.m_order_id) {
                getAppCore().getAppDoc().setBaechaOrder(null, 0);
            }
        }while(false);

        notifyControllerWithData(IAppNotify.APP_NOTIFY.SYNC_SOCKET_RECV_PACKET, packet);
    }

    /**
     * Adds or moves an order to STATE_4. For a company baecha order that is not a pack sub-order
     * and whose state changed, it alerts the driver, switches the next screen to ORDER_RUN and
     * reports the location.
     */
    private void handleAssignStateFour(ProtocolSyncDriverApp.PK_SERVER_BAECHA_ASSIGN packet) {
        // New orders keep 0 as the old state, so a new company order always counts as changed.
        int old_state = 0;
        ObjOrder recv_order = getAppCore().getAppDoc().mRecvOrderPool.get(packet.m_order_id);
        if (recv_order == null) {
            recv_order = new ObjOrder();
            recv_order.initData();
            recv_order.setData(packet);

            getAppCore().getAppDoc().mRecvOrderPool.add(recv_order, getAppCore().getAppDoc().mLoginInfoHttp.driver_key);
        } else {
            old_state = recv_order.state_cd;

            // The pool state is changed before setData copies the packet into the order.
            getAppCore().getAppDoc().mRecvOrderPool.changeState(recv_order.order_id, ObjOrder.ORDER_STATE.STATE_4.ordinal());
            recv_order.setData(packet);
        }

        if (recv_order.isRunningOrder() && recv_order.isFlagCompanyBaechaOrder()) {
            getAppCore().getAppDoc().mCompanyBaechaOrders.put(recv_order.order_id, getAppCore().getAppDoc().mLoginInfoHttp.driver_key);
            getAppCore().getAppDoc().setChangeListData(true);
        }

        // 업체배차건의 상태가 바뀌었으면 신규 배차건 처리한다.
        if (recv_order.isFlagCompanyBaechaOrder() && !recv_order.isPackSubOrder() && old_state != recv_order.state_cd) {
            getAppCore().getAppDoc().mRecvOrderPool.addBlinkEffect(recv_order.order_id);
            getAppCore().getAppDoc().pushNextMainScreenMode(MainActivity.SCREEN_MODE.ORDER_RUN);
            getAppCore().showToast("신규배차건이 있습니다.");
            getAppCore().onSpeakTTS(recv_order.dpt_locate_name + ", 오더, 신규 배차 건이 있습니다.");

            // 신규 주문 수신 시 알람 표시 설정에 따른 처리
            int order_baecha_sound = getAppCore().getAppDoc().mBaechaSound;
            int order_baecha_vibration = getAppCore().getAppDoc().mBaechaVibration;

            if (order_baecha_sound > 0) {
                // The sound setting is used as a SOUND_TYPE ordinal; 0 means no sound.
                getAppCore().playSound(SoundManager.SOUND_TYPE.fromOrdinal(order_baecha_sound));
            }

            if (order_baecha_vibration > 0) {
                // The vibration setting is in seconds; 2 becomes 2000 ms.
                getAppCore().playVibrate(order_baecha_vibration * 1000);
            }

            // 수신 주문 목록 갱신
            getAppCore().getAppDoc().mRecvOrderPool.addBlinkEffect(packet.m_order_id);

            // 신규배차 시 위치정보를 전송한다.
            sendLocateUpdate(recv_order.order_id);
        }

        notifyControllerWithData(IAppNotify.APP_NOTIFY.SYNC_SOCKET_RECV_PACKET, packet);
    }

    /**
     * Adds or moves an order to STATE_3 and alerts only for company baecha orders that are not
     * pack sub-orders, and only when the pool accepted a new order or the order was already there.
     */
    private void handleNewAssign(ProtocolSyncDriverApp.PK_SERVER_BAECHA_ASSIGN packet) {
        boolean is_socket_add = false;
        ObjOrder recv_order = getAppCore().getAppDoc().mRecvOrderPool.get(packet.m_order_id);
        if (recv_order == null) {
            recv_order = new ObjOrder();
            recv_order.initData();
            recv_order.setData(packet);

            is_socket_add = getAppCore().getAppDoc().mRecvOrderPool.add(recv_order, getAppCore().getAppDoc().mLoginInfoHttp.driver_key);
        } else {
            getAppCore().getAppDoc().mRecvOrderPool.changeState(recv_order.order_id, ObjOrder.ORDER_STATE.STATE_3.ordinal(), packet.m_driver_order_flag);
            recv_order.setData(packet);
            is_socket_add = true;
        }

        if (recv_order.isRunningOrder() && recv_order.isFlagCompanyBaechaOrder()) {
            getAppCore().getAppDoc().mCompanyBaechaOrders.put(recv_order.order_id, getAppCore().getAppDoc().mLoginInfoHttp.driver_key);
            getAppCore().getAppDoc().setChangeListData(true);
        }

        // 신규 주문 처리함
        if (is_socket_add && recv_order.isFlagCompanyBaechaOrder() && !recv_order.isPackSubOrder()) {
            getAppCore().getAppDoc().mRecvOrderPool.addBlinkEffect(recv_order.order_id);
            getAppCore().getAppDoc().pushNextMainScreenMode(MainActivity.SCREEN_MODE.ORDER_RUN);
            getAppCore().showToast("신규 가배차건이 있습니다.");
            getAppCore().onSpeakTTS(recv_order.dpt_locate_name + ", 오더, 신규 가배차 건이 있습니다.");

            // 신규 주문 수신 시 알람 표시 설정에 따른 처리
            int order_baecha_sound = getAppCore().getAppDoc().mBaechaSound;
            int order_baecha_vibration = getAppCore().getAppDoc().mBaechaVibration;

            if (order_baecha_sound > 0) {
                getAppCore().playSound(SoundManager.SOUND_TYPE.fromOrdinal(order_baecha_sound));
            }

            if (order_baecha_vibration > 0) {
                getAppCore().playVibrate(order_baecha_vibration * 1000);
            }

            // 수신 주문 목록 갱신
            getAppCore().getAppDoc().mRecvOrderPool.addBlinkEffect(packet.m_order_id);
        }

        notifyControllerWithData(IAppNotify.APP_NOTIFY.SYNC_SOCKET_RECV_PACKET, packet);
    }

    /**
     * Handles command 9091. The shutdown flag makes every later watchdog tick return at once, the
     * receive pool is emptied and the activities are cleared; the socket itself is not released
     * here.
     */
    private void handleShutdown(NETHEAD _recv_head, byte[] _recv_body) {
        ProtocolSyncDriverApp.PK_SHUTDOWN packet = new ProtocolSyncDriverApp.PK_SHUTDOWN();
        packet.parsingNetBuffer(_recv_body, 0);

        m_is_shut_down = true;
        getAppCore().getAppDoc().mRecvOrderPool.clear();
        getAppCore().showToast(packet.m_msg_body);

        getAppCore().clearActivity();
    }

    /**
     * Handles command 1242. The order moves to STATE_6 only when it is the selected detail order
     * and the result is positive; it leaves the company list in any case.
     */
    private void handleOrderDoneResponse(NETHEAD _recv_head, byte[] _recv_body) {
        ProtocolSyncDriverApp.PK_ORDER_DONE_RES packet = new ProtocolSyncDriverApp.PK_ORDER_DONE_RES();
        packet.parsingNetBuffer(_recv_body, 0);

        do {
            if (0 >= packet.m_order_id)  break;

            getAppCore().getAppDoc().mDelayOrderPool.remove(packet.m_order_id);
            // 선택된 상세 주문이면 완료 상태로 변경한다.
            ObjOrder sel_order = getAppCore().getAppDoc().getSelDetailOrder();
            if (sel_order != null && sel_order.order_id == packet.m_order_id) {
                if (packet.m_result_value > 0) {
                    getAppCore().getAppDoc().mRecvOrderPool.changeState(packet.m_order_id, ObjOrder.ORDER_STATE.STATE_6.ordinal());
                }
            }

            // 업체 배차주문 목록에서 제거
            if (getAppCore().getAppDoc().mCompanyBaechaOrders != null
                    && getAppCore().getAppDoc().mCompanyBaechaOrders.containsKey(packet.m_order_id)) {
                getAppCore().getAppDoc().mCompanyBaechaOrders.remove(packet.m_order_id);
                notifyCompanyOrderListChange();
            }

            if (packet.m_msg_body != null && packet.m_msg_body.length() > 0) {
                getAppCore().showToast(packet.m_msg_body);
            }
        } while (false);

        notifyControllerWithData(IAppNotify.APP_NOTIFY.SYNC_SOCKET_RECV_PACKET, packet);
    }

    /**
     * Handles command 1232. The pickup is spoken only when the order was in STATE_4, but any known
     * order moves to STATE_5 whatever the result value.
     */
    private void handleOrderHoldResponse(NETHEAD _recv_head, byte[] _recv_body) {
        ProtocolSyncDriverApp.PK_ORDER_HOLD_RES packet = new ProtocolSyncDriverApp.PK_ORDER_HOLD_RES();
        packet.parsingNetBuffer(_recv_body, 0);

        do {
            if (0 >= packet.m_order_id)  break;

            getAppCore().getAppDoc().mDelayOrderPool.remove(packet.m_order_id);

            ObjOrder recv_order = getAppCore().getAppDoc().mRecvOrderPool.get(packet.m_order_id);
            if (recv_order != null) {
                // 배차 상태였다면 tts 발송
                if (ObjOrder.ORDER_STATE.STATE_4.ordinal() == recv_order.state_cd) {
                    getAppCore().onSpeakTTS(recv_order.dpt_locate_name + ", 오더가, 픽업 처리 되었습니다.");
                }

                // 배차 => 픽업 처리
                getAppCore().getAppDoc().mRecvOrderPool.changeState(packet.m_order_id, ObjOrder.ORDER_STATE.STATE_5.ordinal());
                // 수신 주문 목록 갱신
                getAppCore().getAppDoc().mRecvOrderPool.addBlinkEffect(packet.m_order_id);

                // 업체배차건이 아니면 업체배차 목록에서 제거
                if (!recv_order.isFlagCompanyBaechaOrder() && getAppCore().getAppDoc().mCompanyBaechaOrders != null) {
                    if (getAppCore().getAppDoc().mCompanyBaechaOrders.containsKey(recv_order.order_id)) {
                        getAppCore().getAppDoc().mCompanyBaechaOrders.remove(recv_order.order_id);
                        notifyCompanyOrderListChange();
                    }
                }
            }

            if (packet.m_msg_body != null && packet.m_msg_body.length() > 0) {
                getAppCore().showToast(packet.m_msg_body);
            }
        } while (false);

        notifyControllerWithData(IAppNotify.APP_NOTIFY.SYNC_SOCKET_RECV_PACKET, packet);
    }

    /**
     * Handles command 1222. With result 1 it moves a known order to STATE_4 or asks the server for
     * an unknown one; with result 0 it removes orders at STATE_3 or below; the auto-assign entry
     * is cleared in every case.
     */
    private void handleOrderRunResponse(NETHEAD _recv_head, byte[] _recv_body) {
        ProtocolSyncDriverApp.PK_ORDER_RUN_RES packet = new ProtocolSyncDriverApp.PK_ORDER_RUN_RES();
        packet.parsingNetBuffer(_recv_body, 0);

        do {
            if (0 >= packet.m_order_id)  break;

            getAppCore().getAppDoc().mDelayOrderPool.remove(packet.m_order_id);
            if (1 == packet.m_result_value) {
                ObjOrder recv_order = getAppCore().getAppDoc().mRecvOrderPool.get(packet.m_order_id);
                if (recv_order == null) {
                    // An order that is only in the auto-assign pool is still announced, but the
                    // state change below is made in the receive pool.
                    recv_order = getAppCore().getAppDoc().mAutoAssignOrderPool.get(packet.m_order_id);
                }

                if (recv_order == null) {
                    // 주문풀에 없는 주문이면 주문 정보를 서버에 요청한다.
                    getAppCore().requestObjOrderObj(packet.m_order_id);
                } else {
                    getAppCore().onSpeakTTS(recv_order.dpt_locate_name + ", 오더가, 배차되었습니다.");

                    // 배차 => 운행 처리
                    getAppCore().getAppDoc().mRecvOrderPool.changeState(packet.m_order_id, ObjOrder.ORDER_STATE.STATE_4.ordinal());
                    // 수신 주문 목록 갱신
                    getAppCore().getAppDoc().mRecvOrderPool.addBlinkEffect(packet.m_order_id);

                    long check_order_id;
                    // For a bundled order the bundle id is checked, because the run request is
                    // recorded under it.
                    if (0 < recv_order.bind_order_id) {
                        check_order_id = recv_order.bind_order_id;
                    } else {
                        check_order_id = recv_order.order_id;
                    }

                    // 선택주문이 아니라면 에러메시지로 남긴다.
                    if (!getAppCore().getAppDoc().isHaveOrderRunRequest(check_order_id)) {
                        getAppCore().sendErrorMessage("ModelSynsServer", "is_not_selected_order -> " + check_order_id);
                    }

                    // 배차 확정 대기 주문이면 안내 메시지 표시
                    if ((recv_order.state_flag & ObjOrder.STATE_FLAG.WAIT_STATE_4_CONFIRM.getValue()) > 0) {
                        getAppCore().showToast("매칭 성공 시 배차가 확정됨(실패 시 취소)");
                    }
                }

                if (recv_order != null && !recv_order.isFlagCompanyBaechaOrder() && getAppCore().getAppDoc().mCompanyBaechaOrders != null) {
                    if (getAppCore().getAppDoc().mCompanyBaechaOrders.containsKey(recv_order.order_id)) {
                        getAppCore().getAppDoc().mCompanyBaechaOrders.remove(recv_order.order_id);
                        notifyCompanyOrderListChange();
                    }
                }

                // 위치정보 전송 요청
                sendLocateUpdate(packet.m_order_id);
            } else if (packet.m_result_value == 0) {
                ObjOrder recv_order = getAppCore().getAppDoc().mRecvOrderPool.get(packet.m_order_id);
                if (recv_order != null) {
                    // 가배차 이하 상태였다면 주문을 제거한다.
                    if (ObjOrder.ORDER_STATE.STATE_3.ordinal() >= recv_order.state_cd) {
                        getAppCore().getAppDoc().mRecvOrderPool.remove(packet.m_order_id);
                    }
                }
            }

            if (packet.m_msg_body != null && packet.m_msg_body.length() > 0) {
                getAppCore().showToast(packet.m_msg_body);
            }

            // 자동요청 배차주문에 대한 배차가 완료되면 주문제거
            ObjOrder auto_recv_order = getAppCore().getAppDoc().getAutoAssignOrder();
            if (auto_recv_order != null && auto_recv_order.order_id == packet.m_order_id) {
                getAppCore().getAppDoc().setAutoAssignOrder(null);
                notifyControllerWithData(IAppNotify.APP_NOTIFY.SYNC_SOCKET_ASSIGN_DEL_PACKET, packet.m_order_id);
            }

            getAppCore().getAppDoc().mAutoAssignOrderPool.remove(packet.m_order_id);

        } while (false);

        notifyControllerWithData(IAppNotify.APP_NOTIFY.SYNC_SOCKET_RECV_PACKET, packet);
    }

    /**
     * Handles command 1302 by copying the counters into the state object when one exists; the
     * packet is forwarded even when it doesn't.
     */
    private void handleStateInfo(NETHEAD _recv_head, byte[] _recv_body) {
        ProtocolSyncDriverApp.PK_STATE_INFO_RES packet = new ProtocolSyncDriverApp.PK_STATE_INFO_RES();
        packet.parsingNetBuffer(_recv_body, 0);

        ObjStateInfo obj_state = getAppCore().getAppDoc().getStateInfo();
        if (obj_state != null) {
            obj_state.call_money = packet.m_call_money;
            obj_state.today_call_count_2 = packet.m_today_call_count_2;
            obj_state.today_call_count_4 = packet.m_today_call_count_4;
            obj_state.today_call_count_6 = packet.m_today_call_count_6;
            obj_state.today_call_count_t = packet.m_today_call_count_t;
            obj_state.extra_data_0 = packet.m_extra_data_0;
            obj_state.extra_data_1 = packet.m_extra_data_1;

            // 콜머니 표시 문자열 갱신
            if (getAppCore().getAppDoc().mCallMoney != null) {
                // The display string is the formatted amount followed by the currency suffix.
                getAppCore().getAppDoc().mCallMoney.call_money = TsUtil.formatMoney(packet.m_call_money) + " 원";
            }
        }

        notifyControllerWithData(IAppNotify.APP_NOTIFY.SYNC_SOCKET_RECV_PACKET, packet);
    }

    /**
     * Handles command 1401. If the main activity is finishing it marks the app as exiting and
     * releases AppCore without dispatching; otherwise it routes by message type.
     */
    private void handleCommonPacket(NETHEAD _recv_head, byte[] _recv_body) {
        ProtocolSyncDriverApp.PK_COMMON_PACKET packet = new ProtocolSyncDriverApp.PK_COMMON_PACKET();
        packet.parsingNetBuffer(_recv_body, 0);

        do {
            if(getAppCore() != null) {
                if(isAppMainFinishing()) {
                    getAppCore().setAppExit(true);
                    AppCore.releaseInstance();
                    break;
                }
            }

            switch(ObjMessageData.TYPE.fromOrdinal(packet.m_data_type)) {
                case MSG_FROM_COMPANY:
                case MSG_FROM_SHOP:
                    handleCommonMessage(packet);
                    break;
                case SYSTEM_MSG_TO_CLIENT:
                    getAppCore().checkActivityToForegound();
                    getAppCore().getAppDoc().pushSystemMsgData(new ObjMessageData(packet.m_data_type, packet.m_data_key));
                    notifyControllerWithData(IAppNotify.APP_NOTIFY.SYSTEM_MESSAGE_TO_CLIENT, packet);
                    break;
                case NOTICE_BOARD:
                    getAppCore().checkActivityToForegound();
                    getAppCore().getAppDoc().pushNoticeBoardData(new ObjMessageData(packet.m_data_type, packet.m_data_key));
                    notifyControllerWithData(IAppNotify.APP_NOTIFY.SERVER_NOTICE_BOARD, packet);
                    break;
            }
        }while(false);
    }

    /**
     * Reports the confirm flag to the server over HTTP; nothing is sent when there is no current
     * activity.
     */
    private void sendBaechaConfirm(long order_id, int check_flag) {
        if (getAppCore().getAppCurrentActivity() == null) return;

        String[] url_tags_confirm = {
                "order_id=" + order_id,
                "driver_order_flag=" + check_flag
        };

        getAppCore().onRequestJsonData(ProtocolHttpRest.HTTP.DRIVER_BAECHA_CONFIM, null, url_tags_confirm,
                null, false, null);
    }

    /**
     * With option bit 0x20000 set the message is queued locally; otherwise it is fetched over
     * HTTP, from the company endpoint for type 0 and the shop endpoint for any other type.
     */
    private void handleCommonMessage(ProtocolSyncDriverApp.PK_COMMON_PACKET packet) {
        do {
            if(getAppCore() == null) break;
            if(getAppCore().getService() == null) break;

            int n_option = getAppCore().getAppDoc().mOption;

            if ((n_option & 0x20000) > 0) {
                getAppCore().checkActivityToForegound();
                getAppCore().getAppDoc().pushMsgData(new ObjMessageData(packet.m_data_type, packet.m_data_key));
            } else {
                String[] url_tags = { "msg_id="+packet.m_data_key };

                if(packet.m_data_type == 0) {
                    getAppCore().onRequestJsonData(ProtocolHttpRest.HTTP.RECV_FROM_COMPANY_MSG_GET, null, url_tags,
                            null, false, getAppCore().getService().message_handler);
                } else {
                    getAppCore().onRequestJsonData(ProtocolHttpRest.HTTP.RECV_FROM_SHOP_MSG_GET, null, url_tags,
                            null, false, getAppCore().getService().message_handler);
                }
            }

            notifyControllerWithData(IAppNotify.APP_NOTIFY.SERVER_COMMON_MESSAGE, packet);
        }while(false);
    }

    private void notifyController(IAppNotify.APP_NOTIFY _event_type) {
        notifyControllerWithData(_event_type, null);
    }

    /**
     * Events are dropped while AppCore or the current activity is missing, so every notification
     * from this class is lost while no activity is shown.
     */
    private void notifyControllerWithData(IAppNotify.APP_NOTIFY _event_type, Object obj) {
        if (getAppCore() == null) return;
        if (getAppCore().getAppCurrentActivity() == null) return;

        getAppCore().notifyControllerEvent(_event_type, obj);
    }
}
