/*
 * Holds one order: the server's fields, filled from an order packet or from another order, plus
 * local state (delay count, click lock, blinking, auto-assign, reorder) that the packet copy never
 * touches. The static state tests work on raw codes so that packets can share them, and each has
 * an instance wrapper for the order's own state_cd. initData resets every field before the object
 * is reused.
 */
package norsaria.driver.mobileapp.object;

import norsaria.driver.mobileapp.protocol_sync.ProtocolSyncDriverApp;

/**
 * One delivery order as the pools keep it.
 */
public class ObjOrder {
    /** Order states by their code: 1 waiting, 2 accepted, 3 tentative assignment, 4 assigned, 5 picked up, 6 done, 7 cancelled. */
    public enum ORDER_STATE {
        /**
         * Each constant's ordinal equals its state code, which is why the tests below compare
         * state_cd with ordinal(). STATE_0 also stands for any unknown code.
         */
        STATE_0, STATE_1, STATE_2, STATE_3, STATE_4, STATE_5, STATE_6, STATE_7;

        public static ORDER_STATE fromOrdinal(int _ordinal) {
            // Out-of-range codes such as -1 or 8 map to STATE_0 instead of throwing.
            if (_ordinal < 0 || _ordinal >= values().length) return STATE_0;
            return values()[_ordinal];
        }
    }

    /**
     * Single-bit masks for extra_flag, tested with a bitwise AND against the field.
     */
    public enum EXTRA_FLAG {
        EXTRA_INFO_FLAG_ORDER_BAECHA_STANDBY(0x01),
        EXTRA_INFO_FLAG_MASK_ORDER_ADDR_DETAIL(0x02),
        EXTRA_INFO_FLAG_DELIVERY_PACKEAGE_READY(0x04);

        private final int value;

        EXTRA_FLAG(int _value) { value = _value; }

        public int getValue() { return value; }
    }

    /**
     * Bit mask for state_flag, which is read apart from state_cd.
     */
    public enum STATE_FLAG {
        WAIT_STATE_4_CONFIRM(0x01);

        private final int value;

        STATE_FLAG(int _value) { value = _value; }

        public int getValue() { return value; }
    }

    /** Bit of driver_order_flag set on an order that the company assigned to the driver. */
    public static final int DRIVER_ORDER_FLAG_COMPANY_BAECHA = 0x01;

    public long order_id;
    public int company_id;
    public int state_cd;
    public int state_flag;
    public int driver_id;
    public int driver_order_flag;
    public int extra_flag;
    public int assign_step;
    public long bind_order_id;
    public int bind_order_count;
    public int customer_cost;
    public int customer_pay_type_cd;
    public int shop_cost;
    public int driver_order_fee;
    public long shop_request_time;
    public String dpt_locate_name;
    public String arv_locate_name;
    public String arv_locate_address;
    public String arv_locate_alternative_address;
    public String arv_locate_memo;
    public String shop_request_memo;

    /**
     * The packet setData sets none of the fields below; the order copy carries only
     * click_lock_time of them.
     */
    public int delay_count;
    public long click_lock_time;
    public boolean is_blink;
    public boolean isAutoAssign;
    public boolean m_is_reorder;

    /**
     * Clears every field, with strings set to empty rather than null, so a reused object carries
     * nothing of its last order.
     */
    public void initData() {
        order_id = 0;
        company_id = 0;
        state_cd = 0;
        state_flag = 0;
        driver_id = 0;
        driver_order_flag = 0;
        extra_flag = 0;
        assign_step = 0;
        bind_order_id = 0;
        bind_order_count = 0;
        customer_cost = 0;
        customer_pay_type_cd = 0;
        shop_cost = 0;
        driver_order_fee = 0;
        shop_request_time = 0;
        dpt_locate_name = "";
        arv_locate_name = "";
        arv_locate_address = "";
        arv_locate_alternative_address = "";
        arv_locate_memo = "";
        shop_request_memo = "";
        delay_count = 0;
        click_lock_time = 0;
        is_blink = false;
        isAutoAssign = false;
        m_is_reorder = false;
    }

    /**
     * Copies the server fields and click_lock_time, strings by reference. bind_order_count and the
     * other local fields stay as they were.
     */
    public void setData(ObjOrder _order) {
        order_id = _order.order_id;
        company_id = _order.company_id;
        state_cd = _order.state_cd;
        state_flag = _order.state_flag;
        driver_id = _order.driver_id;
        driver_order_flag = _order.driver_order_flag;
        extra_flag = _order.extra_flag;
        assign_step = _order.assign_step;
        bind_order_id = _order.bind_order_id;
        customer_cost = _order.customer_cost;
        customer_pay_type_cd = _order.customer_pay_type_cd;
        shop_cost = _order.shop_cost;
        driver_order_fee = _order.driver_order_fee;
        shop_request_time = _order.shop_request_time;
        dpt_locate_name = _order.dpt_locate_name;
        arv_locate_name = _order.arv_locate_name;
        arv_locate_address = _order.arv_locate_address;
        arv_locate_alternative_address = _order.arv_locate_alternative_address;
        arv_locate_memo = _order.arv_locate_memo;
        shop_request_memo = _order.shop_request_memo;
        click_lock_time = _order.click_lock_time;
    }

    /** Also takes a PK_SERVER_BAECHA_ASSIGN, which carries the same fields. */
    public void setData(ProtocolSyncDriverApp.PK_ORDER_ADD _packet) {
        order_id = _packet.m_order_id;
        company_id = _packet.m_company_id;
        state_cd = _packet.m_state_cd;
        state_flag = _packet.m_state_flag;
        driver_id = _packet.m_driver_id;
        driver_order_flag = _packet.m_driver_order_flag;
        extra_flag = _packet.m_extra_flag;
        assign_step = _packet.m_assign_step;
        bind_order_id = _packet.m_bind_order_id;
        customer_cost = _packet.m_customer_cost;
        customer_pay_type_cd = _packet.m_customer_pay_type_cd;
        shop_cost = _packet.m_shop_cost;
        driver_order_fee = _packet.m_driver_order_fee;
        shop_request_time = _packet.m_shop_request_time;
        dpt_locate_name = _packet.m_dpt_locate_name;
        arv_locate_name = _packet.m_arv_locate_name;
        arv_locate_address = _packet.m_arv_locate_address;
        arv_locate_alternative_address = _packet.m_arv_locate_alternative_address;
        arv_locate_memo = _packet.m_arv_locate_memo;
        shop_request_memo = _packet.m_shop_request_memo;
    }

    /** Tentative assignment, assigned and picked up. */
    public static boolean isRunningState(int _state_cd) {
        // Codes 3 to 5 inclusive: state_cd 4 gives 3 <= 4 <= 5, which is true, while 6 gives
        // false.
        return ORDER_STATE.STATE_3.ordinal() <= _state_cd && _state_cd <= ORDER_STATE.STATE_5.ordinal();
    }

    public static boolean isDoneState(int _state_cd) {
        // Only code 6 counts, so a cancelled order (7) is not done.
        return ORDER_STATE.STATE_6.ordinal() == _state_cd;
    }

    /** The states whose orders the pools count: accepted up to done. */
    public static boolean isCountingState(int _state_cd) {
        // Codes 2 to 6 inclusive; for example, 3 counts while 1 and 7 do not.
        return ORDER_STATE.STATE_2.ordinal() <= _state_cd && _state_cd <= ORDER_STATE.STATE_6.ordinal();
    }

    /**
     * Wrappers that apply the static tests to this order's own state_cd.
     */
    public boolean isRunningOrder() { return isRunningState(state_cd); }
    public boolean isDoneOrder() { return isDoneState(state_cd); }
    public boolean isCountingOrder() { return isCountingState(state_cd); }
    public boolean isAcceptOrder() { return ORDER_STATE.STATE_2.ordinal() == state_cd; }

    public boolean isFlagCompanyBaechaOrder() {
        // Tests bit 0x01: a driver_order_flag of 0x03 gives 0x01 > 0, true, while 0x02 gives 0,
        // false.
        return (driver_order_flag & DRIVER_ORDER_FLAG_COMPANY_BAECHA) > 0;
    }

    /** An order bound under another order of the same pack. */
    public boolean isPackSubOrder() {
        // A bind_order_id of 0 means unbound, and an order bound to itself is the head of the
        // pack. For example, order 10 bound to 7 is a sub order, while order 7 bound to 7 is not.
        return 0 < bind_order_id && bind_order_id != order_id;
    }
}
