/*
 * Checks ContainerOrderPool's add, count, state-change, remove and ordering rules directly, with
 * no app or server. Every order is built by the order helper, and the second argument to add is
 * the logged-in driver's id, 101.
 */
package norsaria.driver.mobileapp.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import norsaria.driver.mobileapp.manager.ContainerOrderPool;
import norsaria.driver.mobileapp.object.ObjOrder;

/** The pool rules the sync model rests on. */
public class OrderPoolTest {
    private static ObjOrder order(long _id, int _state, int _driver) {
        ObjOrder order = new ObjOrder();
        // initData runs before the three fields are set, so every other field starts from its
        // reset value.
        order.initData();
        order.order_id = _id;
        order.state_cd = _state;
        order.driver_id = _driver;
        return order;
    }

    @Test
    public void refusesSameIdAndOtherDriversRunningOrDoneOrders() {
        ContainerOrderPool pool = new ContainerOrderPool();
        // Reading the next lines: a second add with an existing id is refused. Orders in state 4
        // or 6 that belong to driver 102 are refused for driver 101. State 4 owned by 101 is
        // accepted. That leaves two orders in the pool.
        assertTrue(pool.add(order(1, 2, 0), 101));
        assertFalse(pool.add(order(1, 2, 0), 101));
        assertFalse(pool.add(order(2, 4, 102), 101));
        assertFalse(pool.add(order(3, 6, 102), 101));
        assertTrue(pool.add(order(4, 4, 101), 101));
        assertEquals(2, pool.getCount());
    }

    @Test
    public void countsFollowChangeStateAndRemove() {
        ContainerOrderPool pool = new ContainerOrderPool();
        pool.add(order(1, 2, 0), 101);
        pool.add(order(2, 2, 0), 101);
        // changeState moves order 1 from state 2 to state 4 and stores 8 as its driver_order_flag,
        // so each state's count goes from 2/0 to 1/1.
        pool.changeState(1, 4, 8);
        assertEquals(1, pool.getCount(2));
        assertEquals(1, pool.getCount(4));
        assertEquals(8, pool.get(1).driver_order_flag);
        pool.remove(1);
        assertEquals(0, pool.getCount(4));
        pool.clear();
        assertEquals(0, pool.getCount(2));
    }

    @Test
    public void listMayBeWalkedWhileRemovingAndSortListIsOrdered() {
        ContainerOrderPool pool = new ContainerOrderPool();
        for (long id : new long[]{3, 1, 2}) pool.add(order(id, 2, 0), 101);
        // Removing inside a for-each over getList must not throw. That only works if remove leaves
        // the list getList returned unchanged.
        for (ObjOrder each : pool.getList()) pool.remove(each.order_id);
        assertEquals(0, pool.getCount());

        for (long id : new long[]{3, 1, 2}) pool.add(order(id, 2, 0), 101);
        // Orders are added as 3, 1, 2, yet getSortList returns them ascending by order id.
        assertEquals(1, pool.getSortList().get(0).order_id);
        assertEquals(3, pool.getSortList().get(2).order_id);
    }
}
