/*
 * Holds one shared instance that owns the app's long-lived parts and routes work between them.
 * Screens register themselves as current or main, and events from any thread reach the current
 * screen through runOnMain. REST calls go through onRequestJsonData, which runs requestJson on a
 * single worker thread, folds the reply into AppDoc with applyReply and answers through a Handler.
 * The sync model is made or re-pointed by restartSocketServer from the HTTP login info, and
 * releaseInstance tears everything down once.
 */
package norsaria.driver.mobileapp.appmain;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.Lifecycle;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import norsaria.driver.mobileapp.custom.CustomDialogListener;
import norsaria.driver.mobileapp.event.IAppNotify;
import norsaria.driver.mobileapp.manager.LocationService;
import norsaria.driver.mobileapp.manager.SoundManager;
import norsaria.driver.mobileapp.object.ObjLoginInfoHttp;
import norsaria.driver.mobileapp.object.ObjMessageData;
import norsaria.driver.mobileapp.object.ObjOrder;
import norsaria.driver.mobileapp.protocol_rest.ProtocolHttpRest;
import norsaria.driver.mobileapp.server.ModelSyncServer;
import norsaria.driver.mobileapp.tsutility.TsUtil;
import norsaria.driver.mobileapp.ui.base.BaseActivity;

/**
 * The app's core, one at a time: the state, the device store, the sync model, the REST client,
 * the current and main screens, the service, location and sound. A new one is made by the first
 * screen that finds none.
 */
public class AppCore {
    /**
     * Used for both the connect wait and each read wait in requestJson, so a stalled server fails
     * the call after 10 seconds at that step instead of holding the worker thread.
     */
    private static final int HTTP_TIMEOUT_MS = 10000;

    /**
     * Volatile so that getInstance, which takes no lock, sees an instance made or cleared under
     * the class lock by createInstance or releaseInstance on another thread.
     */
    private static volatile AppCore m_instance = null;

    /** Settings of the real-time location server; the socket sends locations while it is not connected. */
    public static class RealServer {
        private boolean m_is_send_socket_locate = true;

        public boolean isSendSocketLocate() { return m_is_send_socket_locate; }
    }

    /**
     * The application context rather than the screen that made the core, so the core holds no
     * screen after that screen is gone.
     */
    private final Context m_context;
    /**
     * Where runOnMain posts work when the caller is not on the main thread.
     */
    private final Handler m_main_handler = new Handler(Looper.getMainLooper());
    private final AppDevice m_device;
    private final AppDoc m_app_doc;
    private final AppService m_service;
    private final LocationService m_location_service = new LocationService();
    private final SoundManager m_sound_manager;
    private final RealServer m_release_real_server = new RealServer();
    /**
     * One worker thread, so REST calls run one at a time in the order they were submitted, and
     * their replies reach AppDoc in that same order.
     */
    private final ExecutorService m_rest_executor = Executors.newSingleThreadExecutor();

    /**
     * Null until a login info with a sync address arrives; made or re-pointed only inside the
     * synchronized restartSocketServer.
     */
    private volatile ModelSyncServer m_sync_server = null;
    /**
     * The screen that notifyControllerEvent targets; after clearActivity it is null and events are
     * dropped.
     */
    private volatile BaseActivity m_current_activity = null;
    private volatile BaseActivity m_main_activity = null;
    private volatile boolean m_is_app_exit = false;
    private volatile boolean m_is_real_connected = false;
    private volatile boolean m_is_request_cash_point = false;
    private volatile int m_event_date_time = 0;
    /**
     * Read from the device store once, at construction; setBaseUrl changes it for later calls in
     * memory only and does not write the store.
     */
    private volatile String m_base_url;

    /**
     * Set true by the ORDER_LIST2 reply once its orders are in the received pool; nothing in this
     * class sets it back.
     */
    public volatile boolean m_is_order_list_set = false;

    /**
     * The device store is made first because AppDoc reads its saved options from it. AppService
     * receives this before m_sound_manager is assigned, so its constructor must not reach the
     * sound manager through the core.
     */
    private AppCore(Context _context) {
        m_context = _context.getApplicationContext();
        m_device = new AppDevice(m_context);
        m_app_doc = new AppDoc(m_device);
        m_base_url = m_device.readBaseUrl();
        m_service = new AppService(m_context, this);
        m_sound_manager = new SoundManager(m_context);
    }

    public static AppCore getInstance() {
        return m_instance;
    }

    /**
     * Synchronized so two screens starting together get the same instance; a later call returns
     * the existing one and ignores its context.
     */
    public static synchronized AppCore createInstance(Context _context) {
        if (m_instance == null) m_instance = new AppCore(_context);
        return m_instance;
    }

    /**
     * The static field is cleared before teardown, so getInstance already answers null while the
     * old instance releases its parts, and a later createInstance builds a fresh one.
     */
    public static synchronized void releaseInstance() {
        AppCore app_core = m_instance;
        m_instance = null;
        if (app_core != null) app_core.release();
    }

    /**
     * m_is_app_exit is set first so isAppExit reports true throughout teardown. shutdown lets REST
     * calls already queued finish, but any later onRequestJsonData on this instance is rejected by
     * the executor with RejectedExecutionException.
     */
    private void release() {
        m_is_app_exit = true;
        ModelSyncServer sync_server = m_sync_server;
        if (sync_server != null) sync_server.releaseModel();
        m_location_service.stop();
        m_service.release();
        m_rest_executor.shutdown();
    }

    public AppDoc getAppDoc() { return m_app_doc; }

    public AppDevice getDevice() { return m_device; }

    public AppService getService() { return m_service; }

    public LocationService getLocationService() { return m_location_service; }

    public Location getGpsItem() { return m_location_service.getCurrentLocation(); }

    public RealServer getReleaseRealServer() { return m_release_real_server; }

    public boolean isRealConnected() { return m_is_real_connected; }

    public ModelSyncServer getSyncServer() { return m_sync_server; }

    /**
     * Read from the device store on every call, not cached.
     */
    public String getAppKey() { return m_device.readAppKey(); }

    public String getBaseUrl() { return m_base_url; }

    public void setBaseUrl(String _base_url) { m_base_url = _base_url; }

    public boolean isAppExit() { return m_is_app_exit; }

    public void setAppExit(boolean _is_exit) { m_is_app_exit = _is_exit; }

    public int getEventDateTime() { return m_event_date_time; }

    public void setEventDateTime(int _time) { m_event_date_time = _time; }

    public void setRequestCashPoint(boolean _is_request) { m_is_request_cash_point = _is_request; }

    public BaseActivity getAppCurrentActivity() { return m_current_activity; }

    public void setAppActivity(BaseActivity _activity) { m_current_activity = _activity; }

    public BaseActivity getAppMainActivity() { return m_main_activity; }

    public void setAppMainActivity(BaseActivity _activity) { m_main_activity = _activity; }

    /**
     * Points the sync model at the address of the newest login info, making the model first if
     * there is none. False when the login info names no address.
     */
    public synchronized boolean restartSocketServer() {
        // The login info is read once into a local, so a concurrent login cannot swap it between
        // the check and the use; the method lock keeps two racing calls from both finding no model
        // and building two.
        ObjLoginInfoHttp login_info = m_app_doc.mLoginInfoHttp;
        if (login_info == null || TsUtil.isEmptyString(login_info.sync_ip)) return false;

        if (m_sync_server == null) {
            m_sync_server = new ModelSyncServer(login_info.sync_ip, login_info.sync_port);
        } else {
            // Keeping the existing model on a later login means callers that already hold it from
            // getSyncServer keep a valid reference; only its address and port change.
            m_sync_server.setSynsServer(login_info.sync_ip, login_info.sync_port);
        }
        return true;
    }

    /** Closes the screens; the app's state stays until the instance is released. */
    public void clearActivity() {
        // Both fields are cleared before the finishes are posted, so events sent from now on find
        // no screen and are dropped instead of reaching a closing activity.
        final BaseActivity current = m_current_activity;
        final BaseActivity main = m_main_activity;
        m_current_activity = null;
        m_main_activity = null;
        runOnMain(() -> {
            if (current != null) current.finish();
            if (main != null) main.finish();
        });
    }

    /** Brings the current screen back to the front when it is not shown. */
    public void checkActivityToForegound() {
        // The check runs on the main thread, where lifecycle state is updated. A screen at RESUMED
        // is already in front, so nothing starts. NEW_TASK is needed because the start comes from
        // the application context rather than an activity, and REORDER_TO_FRONT moves the existing
        // instance of that screen to the top instead of stacking a new one.
        runOnMain(() -> {
            BaseActivity activity = m_current_activity;
            if (activity == null || activity.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) return;
            Intent intent = new Intent(m_context, activity.getClass());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            m_context.startActivity(intent);
        });
    }

    public void notifyControllerEvent(IAppNotify.APP_NOTIFY _event_type) {
        notifyControllerEvent(_event_type, null);
    }

    /** Hands the event to the current screen on the main thread; with no screen it is dropped. */
    public void notifyControllerEvent(final IAppNotify.APP_NOTIFY _event_type, final Object _obj) {
        // The current screen is read inside the posted task, so a screen that became current in
        // the meantime is the one that gets the event.
        runOnMain(() -> {
            BaseActivity activity = m_current_activity;
            if (activity != null) activity.onAppNotify(_event_type, _obj);
        });
    }

    /**
     * Each null label leaves its button out. With _is_copy the content sits in a selectable
     * TextView so it can be copied, but a non-null _view is set afterwards and replaces it. A null
     * listener makes every button only close the dialog.
     */
    public AlertDialog buildAlert(Activity _activity, String _title, String _content, String _cancel, String _center,
                                  String _ok, final CustomDialogListener _listener, View _view, boolean _is_copy) {
        AlertDialog.Builder builder = new AlertDialog.Builder(_activity).setTitle(_title);
        if (_is_copy) {
            TextView text_view = new TextView(_activity);
            text_view.setText(_content);
            text_view.setTextIsSelectable(true);
            builder.setView(text_view);
        } else {
            builder.setMessage(_content);
        }
        if (_view != null) builder.setView(_view);
        if (_cancel != null) builder.setNegativeButton(_cancel, (dialog, which) -> { if (_listener != null) _listener.onCancelClickListener(); });
        if (_center != null) builder.setNeutralButton(_center, (dialog, which) -> { if (_listener != null) _listener.onCenterClickListener(); });
        if (_ok != null) builder.setPositiveButton(_ok, (dialog, which) -> { if (_listener != null) _listener.onOkClickListener(); });
        builder.setOnCancelListener(dialog -> { if (_listener != null) _listener.onCancelClickListener(); });
        return builder.create();
    }

    /**
     * Builds and shows the dialog at once; the returned dialog is what removeCustomDialog later
     * takes.
     */
    public Dialog onOpenAlert(Activity _activity, String _title, String _content, String _cancel, String _center,
                              String _ok, CustomDialogListener _listener, View _view, boolean _is_copy) {
        AlertDialog dialog = buildAlert(_activity, _title, _content, _cancel, _center, _ok, _listener, _view, _is_copy);
        dialog.show();
        return dialog;
    }

    public void removeCustomDialog(Activity _activity, Dialog _dialog) {
        // Nothing happens for a null or hidden dialog, or while the activity is finishing.
        if (_dialog != null && _dialog.isShowing() && !_activity.isFinishing()) _dialog.dismiss();
    }

    public void showToast(final String _text) {
        // Posted to the main thread so worker threads, such as the REST thread through
        // AppService's handler, can report errors.
        runOnMain(() -> Toast.makeText(m_context, _text, Toast.LENGTH_LONG).show());
    }

    public void printLog(String _tag, String _log) {
        Log.d(_tag, _log);
    }

    public void onSpeakTTS(String _text) {
        // Always queued after whatever is being spoken, never flushing it.
        m_service.onSpeakTTS(_text, false);
    }

    public void playSound(SoundManager.SOUND_TYPE _type) {
        m_sound_manager.play(_type);
    }

    public void playVibrate(long _millis) {
        // When the system returns no vibrator service, nothing happens.
        Vibrator vibrator = (Vibrator) m_context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) vibrator.vibrate(VibrationEffect.createOneShot(_millis, VibrationEffect.DEFAULT_AMPLITUDE));
    }

    /** A new order may not be taken until the driver's hold time from the socket login has passed. */
    public void setOrderClickLockSec(ObjOrder _order) {
        // Example: a hold of 5 seconds sets the lock 5000 ms after now; with no socket login the
        // hold is 0 and the lock time is the current time.
        int hold_sec = m_app_doc.mLoginInfoSyncSocket == null ? 0 : m_app_doc.mLoginInfoSyncSocket.driver_baecha_hold_sec;
        _order.click_lock_time = System.currentTimeMillis() + hold_sec * 1000L;
    }

    /** New orders waiting for a driver are announced. */
    public boolean isShowOrderSound(ObjOrder _order) {
        return _order.isAcceptOrder();
    }

    public void requestObjOrderObj(long _order_id) {
        // No handler and no loading view, so a failure is only logged; on success the order lands
        // in the received pool through applyReply and the screen hears LIST_DATA_CHANGE.
        onRequestJsonData(ProtocolHttpRest.HTTP.ORDER_OBJ_GET, null, new String[]{"order_id=" + _order_id}, null, false, null);
    }

    public void sendErrorMessage(String _tag, String _message) {
        // Both values are URL-encoded by requestJson after their first '='; a failure is only
        // logged and not reported again.
        onRequestJsonData(ProtocolHttpRest.HTTP.ERROR_MESSAGE_SET, null, new String[]{"tag=" + _tag, "message=" + _message}, null, false, null);
    }

    /**
     * Calls the endpoint off the main thread, applies its reply, then sends the handler a Message
     * whose obj is "" on success, else the error text. With _is_loading the current screen shows
     * its loading view meanwhile. _tag goes back as the Message's data tag.
     */
    public void onRequestJsonData(final ProtocolHttpRest.HTTP _api, final String _body, final String[] _url_tags,
                                  final Object _tag, final boolean _is_loading, final Handler _handler) {
        // The screen is captured now, so the loading view is turned off on the same screen that
        // turned it on, even if another screen has become current by then.
        final BaseActivity activity = m_current_activity;
        if (_is_loading && activity != null) activity.displayLoading(true);
        m_rest_executor.execute(() -> {
            String error = "";
            try {
                JSONObject reply = requestJson(_api, _body, _url_tags);
                // A reply must carry result 1; any other value, or none at all, since optInt then
                // gives 0, becomes an error with the server's msg or a fixed refusal text.
                if (1 != reply.optInt("result")) throw new IOException(reply.optString("msg", "요청이 거절되었습니다."));
                // Replies are applied on the worker thread, so the AppDoc collections they touch
                // must stay thread-safe; screens learn of changes only through
                // notifyControllerEvent.
                applyReply(_api, reply);
            } catch (Exception e) {
                // Network, HTTP status and JSON failures, and a missing reply field in applyReply,
                // all end here; an exception without a message falls back to its toString, so the
                // error is never null.
                error = e.getMessage() == null ? e.toString() : e.getMessage();
                printLog("onRequestJsonData", _api + " " + error);
            }
            if (_is_loading && activity != null) activity.displayLoading(false);
            if (_handler != null) {
                // The what field is the API's ordinal, so one handler can serve several calls. The
                // obj field is the error text, empty on success, which is how AppService's
                // message_handler tells the two cases apart.
                Message msg = _handler.obtainMessage(_api.ordinal(), error);
                if (_tag != null) msg.getData().putString("tag", _tag.toString());
                _handler.sendMessage(msg);
            }
        });
    }

    /** One call to the base URL with the login key; the reply's JSON as it came. */
    public JSONObject requestJson(ProtocolHttpRest.HTTP _api, String _body, String[] _url_tags) throws IOException {
        StringBuilder query = new StringBuilder("login_key=").append(encode(m_app_doc.getLoginKey()));
        if (_url_tags != null) {
            for (String tag : _url_tags) {
                // Each tag is split at its first '=': the name part goes in as written and only
                // the value is encoded. Example: "message=a b&c" becomes "&message=a+b%26c". A tag
                // with no '=' gives split -1, so the whole tag is encoded as a value with no name.
                int split = tag.indexOf('=');
                query.append('&').append(tag, 0, split + 1).append(encode(tag.substring(split + 1)));
            }
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(m_base_url + "/" + _api.getPath() + "?" + query).openConnection();
        try {
            connection.setConnectTimeout(HTTP_TIMEOUT_MS);
            connection.setReadTimeout(HTTP_TIMEOUT_MS);
            // A body switches the call to a form POST; without one, HttpURLConnection's default
            // GET is used.
            if (_body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(_body.getBytes(StandardCharsets.UTF_8));
                }
            }
            // Any status other than 200 fails the call before the body is read.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int length;
                while ((length = in.read(buffer)) > 0) bytes.write(buffer, 0, length);
                // The whole body is decoded as UTF-8 before parsing. A body that is not a JSON
                // object is rethrown as an IOException, so callers handle one exception type.
                return new JSONObject(bytes.toString(StandardCharsets.UTF_8.name()));
            } catch (org.json.JSONException e) {
                throw new IOException("bad reply", e);
            }
        } finally {
            // Runs on every path, including failures.
            connection.disconnect();
        }
    }

    /**
     * Every Java platform must support UTF-8, so the checked exception cannot occur in practice
     * and is only rethrown unchecked.
     */
    private static String encode(String _value) {
        try {
            return URLEncoder.encode(_value, StandardCharsets.UTF_8.name());
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Only the listed APIs change state; any other successful reply is ignored. A missing required
     * key (login_info, orders or order) throws a JSONException, which onRequestJsonData reports as
     * the call's error.
     */
    private void applyReply(ProtocolHttpRest.HTTP _api, JSONObject _reply) throws org.json.JSONException {
        switch (_api) {
            case DRIVER_LOGIN_INFO: {
                ObjLoginInfoHttp login_info = new ObjLoginInfoHttp();
                // The current login key is carried over first, then fillFields copies the reply's
                // fields onto the new object. The new object replaces the old one in a single
                // write, so readers never see a half-filled login info.
                login_info.login_key = m_app_doc.getLoginKey();
                TsUtil.fillFields(login_info, _reply.getJSONObject("login_info"));
                m_app_doc.mLoginInfoHttp = login_info;
                break;
            }
            case ORDER_LIST2: {
                JSONArray orders = _reply.getJSONArray("orders");
                for (int i = 0; i < orders.length(); i++) putOrder(orders.getJSONObject(i));
                // The flag and the drain come only after every order is in the pool, so queued
                // socket events are applied to orders that already exist.
                m_is_order_list_set = true;
                m_app_doc.mEventOrderPool.procEventOrder();
                notifyControllerEvent(IAppNotify.APP_NOTIFY.LIST_DATA_CHANGE);
                break;
            }
            case ORDER_OBJ_GET:
                putOrder(_reply.getJSONObject("order"));
                notifyControllerEvent(IAppNotify.APP_NOTIFY.LIST_DATA_CHANGE);
                break;
            case RECV_FROM_COMPANY_MSG_GET:
            case RECV_FROM_SHOP_MSG_GET: {
                // The message type is the TYPE ordinal of its source, company or shop. The message
                // is appended to the list, and AppService's message_handler later shows the last
                // entry.
                ObjMessageData message = new ObjMessageData(_api == ProtocolHttpRest.HTTP.RECV_FROM_COMPANY_MSG_GET
                        ? ObjMessageData.TYPE.MSG_FROM_COMPANY.ordinal() : ObjMessageData.TYPE.MSG_FROM_SHOP.ordinal(),
                        _reply.optLong("msg_id"));
                message.msg_head = _reply.optString("msg_head");
                message.msg_body = _reply.optString("msg_body");
                m_app_doc.pushMsgData(message);
                break;
            }
            default:
                break;
        }
    }

    /** Adds the order to the received pool, or updates the one with its id. */
    private void putOrder(JSONObject _json) {
        // The reply is parsed into a fresh order first and only then matched by id against the
        // pool.
        ObjOrder order = new ObjOrder();
        order.initData();
        TsUtil.fillFields(order, _json);
        ObjOrder recv_order = m_app_doc.mRecvOrderPool.get(order.order_id);
        ObjLoginInfoHttp login_info = m_app_doc.mLoginInfoHttp;
        if (recv_order == null) {
            // A new order is added under the logged-in driver's key, or 0 with no login; the pool
            // uses that key to refuse other drivers' running or done orders.
            m_app_doc.mRecvOrderPool.add(order, login_info == null ? 0 : login_info.driver_key);
        } else {
            // The state changes before setData because the pool uncounts the stored order's old
            // state. Example: an order moving from state 2 to 3 lowers the count for 2 and raises
            // the count for 3, then setData copies the rest of the fields.
            m_app_doc.mRecvOrderPool.changeState(order.order_id, order.state_cd);
            recv_order.setData(order);
        }
    }

    /**
     * On the main thread the task runs at once, inside the caller; anywhere else it is posted and
     * runs later, in order with other posts.
     */
    private void runOnMain(Runnable _runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) _runnable.run();
        else m_main_handler.post(_runnable);
    }
}
