/*
 * Keeps one pool's orders in a copy-on-write list, together with a count of orders per state.
 * Changes go through the synchronized methods, which update the list and the counts together;
 * lookups and whole-list reads take no lock and see a snapshot.
 */
package norsaria.driver.mobileapp.manager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import norsaria.driver.mobileapp.object.ObjOrder;

/**
 * Orders of one pool, shared by the watchdog thread and the main thread. The list may be walked
 * while orders are added or removed, and a count is kept per order state.
 */
public class ContainerOrderPool {
    private final CopyOnWriteArrayList<ObjOrder> m_list = new CopyOnWriteArrayList<>();
    /**
     * Indexed by the ORDER_STATE ordinal that fromOrdinal gives for a state code; it stays in step
     * with the list only while orders are added, removed and restated through this class.
     */
    private final int[] m_state_count = new int[ObjOrder.ORDER_STATE.values().length];

    /**
     * Refuses a second order with the same id, and a running or done order of another driver.
     */
    public synchronized boolean add(ObjOrder _order, int _driver_key) {
        // The duplicate check and the add share the lock, so two threads cannot both add the same
        // id. Example: a running order with driver_id 7, offered with driver key 9, is refused,
        // while an order that is neither running nor done is taken under any key.
        if (_order == null || get(_order.order_id) != null) return false;
        if ((_order.isRunningOrder() || _order.isDoneOrder()) && _order.driver_id != _driver_key) return false;

        m_list.add(_order);
        count(_order.state_cd, 1);
        return true;
    }

    public ObjOrder get(long _order_id) {
        for (ObjOrder order : m_list) {
            if (order.order_id == _order_id) return order;
        }
        return null;
    }

    public synchronized void remove(long _order_id) {
        ObjOrder order = get(_order_id);
        if (order != null && m_list.remove(order)) {
            count(order.state_cd, -1);
        }
    }

    /** Must run before the order's data is replaced: the old state is taken from the order. */
    public synchronized void changeState(long _order_id, int _state_cd) {
        ObjOrder order = get(_order_id);
        if (order == null) return;

        count(order.state_cd, -1);
        order.state_cd = _state_cd;
        count(_state_cd, 1);
    }

    public synchronized void changeState(long _order_id, int _state_cd, int _driver_order_flag) {
        changeState(_order_id, _state_cd);
        ObjOrder order = get(_order_id);
        if (order != null) order.driver_order_flag = _driver_order_flag;
    }

    /** An accepted assignment request: the state changes and the order's row blinks. */
    public synchronized void baechaChangeState(long _order_id, int _state_cd) {
        changeState(_order_id, _state_cd);
        addBlinkEffect(_order_id);
    }

    public void addBlinkEffect(long _order_id) {
        ObjOrder order = get(_order_id);
        if (order != null) order.is_blink = true;
    }

    public List<ObjOrder> getList() {
        // The live list, not a copy. Iterating it sees a snapshot, and adding or removing through
        // it would bypass the state counts.
        return m_list;
    }

    /** A copy ordered by order id, oldest first. */
    public List<ObjOrder> getSortList() {
        List<ObjOrder> list = new ArrayList<>(m_list);
        // Example: ids 30, 12 and 25 come back as 12, 25, 30, while the pool itself keeps the
        // order in which orders arrived.
        list.sort(Comparator.comparingLong(order -> order.order_id));
        return list;
    }

    public int getCount() {
        return m_list.size();
    }

    public synchronized int getCount(int _state_cd) {
        return m_state_count[ObjOrder.ORDER_STATE.fromOrdinal(_state_cd).ordinal()];
    }

    public synchronized void clear() {
        m_list.clear();
        java.util.Arrays.fill(m_state_count, 0);
    }

    /**
     * Called only from synchronized methods, so the counts change under the pool's lock.
     */
    private void count(int _state_cd, int _delta) {
        m_state_count[ObjOrder.ORDER_STATE.fromOrdinal(_state_cd).ordinal()] += _delta;
    }
}
