/*
 * Holds the app's shared state in one object that AppCore owns: the HTTP and socket login infos,
 * the order pools, id sets and lists about assignments, the message lists, and a queue of screen
 * modes for the main screen to show next. Saved options are read from the device store once, at
 * construction. Collections are concurrent or copy-on-write and single references are volatile,
 * because the REST worker thread writes them while the main thread reads.
 */
package norsaria.driver.mobileapp.appmain;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import norsaria.driver.mobileapp.manager.ContainerEventOrderPool;
import norsaria.driver.mobileapp.manager.ContainerOrderPool;
import norsaria.driver.mobileapp.object.ObjLoginInfoHttp;
import norsaria.driver.mobileapp.object.ObjLoginInfoSocketServer;
import norsaria.driver.mobileapp.object.ObjMessageData;
import norsaria.driver.mobileapp.object.ObjOrder;
import norsaria.driver.mobileapp.object.ObjStateInfo;
import norsaria.driver.mobileapp.ui.main.MainActivity;

/** The app's state: the logins, the order pools, the assignment and the messages. */
public class AppDoc {
    /** The call money as the main screen shows it. */
    public static class CallMoney {
        public String call_money = "";
    }

    /**
     * applyReply replaces it as a whole on a DRIVER_LOGIN_INFO reply rather than editing it in
     * place, so one read of this field gives a consistent object; restartSocketServer takes its
     * sync address from here.
     */
    public volatile ObjLoginInfoHttp mLoginInfoHttp = null;
    /**
     * When null, setOrderClickLockSec uses a hold of 0 seconds.
     */
    public volatile ObjLoginInfoSocketServer mLoginInfoSyncSocket = null;

    /**
     * Filled by putOrder from order replies; the driver key passed to add comes from
     * mLoginInfoHttp.
     */
    public final ContainerOrderPool mRecvOrderPool = new ContainerOrderPool();
    public final ContainerOrderPool mDelayOrderPool = new ContainerOrderPool();
    public final ContainerOrderPool mAutoAssignOrderPool = new ContainerOrderPool();
    /**
     * Holds socket order events until the order list reply drains it.
     */
    public final ContainerEventOrderPool mEventOrderPool = new ContainerEventOrderPool();

    /** Company-assigned running orders: order id to driver key. */
    public final Map<Long, Integer> mCompanyBaechaOrders = new ConcurrentHashMap<>();
    public final List<Long> mAssignOrders = new CopyOnWriteArrayList<>();
    public final Set<Long> mAutoRequestAssignOrderPool = ConcurrentHashMap.newKeySet();
    /** Other companies whose orders are taken: company id to accepted pay types, a bit each. */
    public final Map<Integer, Integer> mCompanyCallList = new ConcurrentHashMap<>();
    public final List<ObjOrder> mOrderPackList = new CopyOnWriteArrayList<>();
    /**
     * Each set holds an order id at most once; isHaveOrderRunRequest checks this one.
     */
    public final Set<Long> mOrderRunRequests = ConcurrentHashMap.newKeySet();

    public final List<ObjMessageData> mMsgDataList = new CopyOnWriteArrayList<>();
    public final List<ObjMessageData> mSystemMsgList = new CopyOnWriteArrayList<>();
    public final List<ObjMessageData> mNoticeBoardList = new CopyOnWriteArrayList<>();
    /**
     * First in, first out: modes are taken in the order they were pushed.
     */
    public final ConcurrentLinkedQueue<MainActivity.SCREEN_MODE> mNextMainScreenModes = new ConcurrentLinkedQueue<>();

    public final CallMoney mCallMoney = new CallMoney();

    /**
     * The int options are read once from the store, with 0 when a key is missing; writing them
     * here does not save them.
     */
    public int mOption;
    public int mAddressViewType;
    public int mBaechaSound;
    public int mBaechaVibration;
    public int mIsWhiteListGone;
    public int mSkin;
    public String mExternalPackageName = "";

    private final ObjStateInfo m_state_info = new ObjStateInfo();
    private volatile ObjOrder m_baecha_order = null;
    private volatile int m_baecha_type = 0;
    private volatile ObjOrder m_auto_assign_order = null;
    private volatile ObjOrder m_sel_detail_order = null;
    private volatile boolean m_is_have_change_list_data = false;

    public AppDoc(AppDevice _device) {
        mOption = _device.readInt("option");
        mAddressViewType = _device.readInt("address_view_type");
        mBaechaSound = _device.readInt("baecha_sound");
        mBaechaVibration = _device.readInt("baecha_vibration");
        mSkin = _device.readInt("skin");
        mIsWhiteListGone = _device.readWhiteListGone();
    }

    public String getLoginKey() {
        ObjLoginInfoHttp login_info = mLoginInfoHttp;
        // Empty text before the first login, so requestJson still sends a login_key parameter.
        return login_info == null ? "" : login_info.login_key;
    }

    public ObjStateInfo getStateInfo() { return m_state_info; }

    public ObjOrder getBaechaOrder() { return m_baecha_order; }

    public int getBaechaType() { return m_baecha_type; }

    public void setBaechaOrder(ObjOrder _order, int _type) {
        m_baecha_order = _order;
        m_baecha_type = _type;
    }

    public ObjOrder getAutoAssignOrder() { return m_auto_assign_order; }

    public void setAutoAssignOrder(ObjOrder _order) { m_auto_assign_order = _order; }

    public ObjOrder getSelDetailOrder() { return m_sel_detail_order; }

    public void setSelDetailOrder(ObjOrder _order) { m_sel_detail_order = _order; }

    public boolean isHaveChangeListData() { return m_is_have_change_list_data; }

    public void setChangeListData(boolean _is_change) { m_is_have_change_list_data = _is_change; }

    public boolean isHaveOrderRunRequest(long _order_id) { return mOrderRunRequests.contains(_order_id); }

    /**
     * Appends to the list; AppService's message_handler shows the last entry, so the newest pushed
     * message is the one displayed.
     */
    public void pushMsgData(ObjMessageData _data) { mMsgDataList.add(_data); }

    public void pushSystemMsgData(ObjMessageData _data) { mSystemMsgList.add(_data); }

    public void pushNoticeBoardData(ObjMessageData _data) { mNoticeBoardList.add(_data); }

    public void pushNextMainScreenMode(MainActivity.SCREEN_MODE _mode) { mNextMainScreenModes.add(_mode); }
}
