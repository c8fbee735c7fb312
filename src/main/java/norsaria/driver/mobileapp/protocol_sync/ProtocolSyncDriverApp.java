/*
 * Declares each sync command as a PK_BASE_SYNC subclass that holds the command number and a body
 * listing the fields in wire order for NetIO. Value constructors call this() first, so the command
 * is set. Packets with the same layout share a body through a protected constructor that takes the
 * command: PK_ORDER_ADD for the server assignment, and PK_ORDER_RESULT for four result replies.
 * Orders move between PK_ORDER_ADD and ObjOrder through setObjCopy and ObjOrder.setData.
 */
package norsaria.driver.mobileapp.protocol_sync;

import java.util.Map;

import norsaria.driver.mobileapp.object.ObjOrder;

/**
 * Packets between the driver app and the sync server, one class per command.
 */
public class ProtocolSyncDriverApp {

    /**
     * Command 1001. The body is the key string, then three ints and two doubles: 4 + key bytes +
     * 12 + 16, so a 10-byte key gives 42 bytes.
     */
    public static class PK_LOGIN_REQ extends PK_BASE_SYNC {
        public String m_login_key = "";
        public int m_app_type;
        public int m_extra_data_0;
        public int m_extra_data_1;
        public double m_locate_x;
        public double m_locate_y;

        public PK_LOGIN_REQ() { super(1001); }

        public PK_LOGIN_REQ(String _login_key, int _app_type, int _extra_data_0, int _extra_data_1, double _locate_x, double _locate_y) {
            // this() runs first, so the command is fixed before the fields are set.
            this();
            m_login_key = _login_key;
            m_app_type = _app_type;
            m_extra_data_0 = _extra_data_0;
            m_extra_data_1 = _extra_data_1;
            m_locate_x = _locate_x;
            m_locate_y = _locate_y;
        }

        @Override
        protected void body(NetIO io) {
            // The order of these lines is the wire order, so moving one changes the packet for
            // both reading and writing.
            m_login_key = io.s(m_login_key);
            m_app_type = io.i(m_app_type);
            m_extra_data_0 = io.i(m_extra_data_0);
            m_extra_data_1 = io.i(m_extra_data_1);
            m_locate_x = io.d(m_locate_x);
            m_locate_y = io.d(m_locate_y);
        }
    }

    /**
     * Command 1002, read into the fields in this order; it has the same fields as
     * ObjLoginInfoSocketServer.
     */
    public static class PK_LOGIN_RES extends PK_BASE_SYNC {
        public int m_result_value;
        public int m_encrypt_value;
        public long m_server_ticks_sec;
        public int m_driver_baecha_hold_sec;
        public int m_driver_company_id;
        public int m_extra_data_0;
        public int m_extra_data_1;
        public String m_msg_head = "";
        public String m_msg_body = "";

        public PK_LOGIN_RES() { super(1002); }

        @Override
        protected void body(NetIO io) {
            m_result_value = io.i(m_result_value);
            m_encrypt_value = io.i(m_encrypt_value);
            // server_ticks_sec takes eight bytes; it is the only long in this body.
            m_server_ticks_sec = io.l(m_server_ticks_sec);
            m_driver_baecha_hold_sec = io.i(m_driver_baecha_hold_sec);
            m_driver_company_id = io.i(m_driver_company_id);
            m_extra_data_0 = io.i(m_extra_data_0);
            m_extra_data_1 = io.i(m_extra_data_1);
            m_msg_head = io.s(m_msg_head);
            m_msg_body = io.s(m_msg_body);
        }
    }

    /**
     * Command 7001 with two ints, so every alive packet is 16 bytes with its header.
     */
    public static class PK_ALIVE extends PK_BASE_SYNC {
        public int m_data_0;
        public int m_data_1;

        public PK_ALIVE() { super(7001); }

        public PK_ALIVE(int _data_0, int _data_1) {
            this();
            m_data_0 = _data_0;
            m_data_1 = _data_1;
        }

        @Override
        protected void body(NetIO io) {
            m_data_0 = io.i(m_data_0);
            m_data_1 = io.i(m_data_1);
        }
    }

    /**
     * Command 1501; the address string comes last, after four ints and two doubles.
     */
    public static class PK_LOCATE extends PK_BASE_SYNC {
        public int m_driver_id;
        public int m_locate_type;
        public int m_attend_state;
        public int m_accuracy;
        public double m_locate_x;
        public double m_locate_y;
        public String m_address = "";

        public PK_LOCATE() { super(1501); }

        public PK_LOCATE(int _driver_id, int _locate_type, int _attend_state, int _accuracy, double _locate_x, double _locate_y, String _address) {
            this();
            m_driver_id = _driver_id;
            m_locate_type = _locate_type;
            m_attend_state = _attend_state;
            m_accuracy = _accuracy;
            m_locate_x = _locate_x;
            m_locate_y = _locate_y;
            // A null address is written as an empty string by NetIO.
            m_address = _address;
        }

        @Override
        protected void body(NetIO io) {
            m_driver_id = io.i(m_driver_id);
            m_locate_type = io.i(m_locate_type);
            m_attend_state = io.i(m_attend_state);
            m_accuracy = io.i(m_accuracy);
            m_locate_x = io.d(m_locate_x);
            m_locate_y = io.d(m_locate_y);
            m_address = io.s(m_address);
        }
    }

    /**
     * Command 9091, with three strings, each written as its length followed by its UTF-8 bytes.
     */
    public static class PK_SHUTDOWN extends PK_BASE_SYNC {
        public String m_reason = "";
        public String m_msg_head = "";
        public String m_msg_body = "";

        public PK_SHUTDOWN() { super(9091); }

        public PK_SHUTDOWN(String _reason, String _msg_head, String _msg_body) {
            this();
            m_reason = _reason;
            m_msg_head = _msg_head;
            m_msg_body = _msg_body;
        }

        @Override
        protected void body(NetIO io) {
            m_reason = io.s(m_reason);
            m_msg_head = io.s(m_msg_head);
            m_msg_body = io.s(m_msg_body);
        }
    }

    /**
     * Command 1101. The fixed size is three longs, eleven ints and six string lengths, 92 bytes,
     * plus the strings' UTF-8 bytes.
     */
    public static class PK_ORDER_ADD extends PK_BASE_SYNC {
        public long m_order_id;
        public int m_company_id;
        public int m_state_cd;
        public int m_state_flag;
        public int m_driver_id;
        public int m_driver_order_flag;
        public int m_extra_flag;
        public int m_assign_step;
        public long m_bind_order_id;
        public int m_customer_cost;
        public int m_customer_pay_type_cd;
        public int m_shop_cost;
        public int m_driver_order_fee;
        public long m_shop_request_time;
        public String m_dpt_locate_name = "";
        public String m_arv_locate_name = "";
        public String m_arv_locate_address = "";
        public String m_arv_locate_alternative_address = "";
        public String m_arv_locate_memo = "";
        public String m_shop_request_memo = "";

        public PK_ORDER_ADD() { super(1101); }

        /**
         * Lets a subclass reuse this body under its own command, as PK_SERVER_BAECHA_ASSIGN does
         * with 1201.
         */
        protected PK_ORDER_ADD(int _head_cmd) { super(_head_cmd); }

        @Override
        protected void body(NetIO io) {
            m_order_id = io.l(m_order_id);
            m_company_id = io.i(m_company_id);
            m_state_cd = io.i(m_state_cd);
            m_state_flag = io.i(m_state_flag);
            m_driver_id = io.i(m_driver_id);
            m_driver_order_flag = io.i(m_driver_order_flag);
            m_extra_flag = io.i(m_extra_flag);
            m_assign_step = io.i(m_assign_step);
            m_bind_order_id = io.l(m_bind_order_id);
            m_customer_cost = io.i(m_customer_cost);
            m_customer_pay_type_cd = io.i(m_customer_pay_type_cd);
            m_shop_cost = io.i(m_shop_cost);
            m_driver_order_fee = io.i(m_driver_order_fee);
            m_shop_request_time = io.l(m_shop_request_time);
            m_dpt_locate_name = io.s(m_dpt_locate_name);
            m_arv_locate_name = io.s(m_arv_locate_name);
            m_arv_locate_address = io.s(m_arv_locate_address);
            m_arv_locate_alternative_address = io.s(m_arv_locate_alternative_address);
            m_arv_locate_memo = io.s(m_arv_locate_memo);
            m_shop_request_memo = io.s(m_shop_request_memo);
        }

        /**
         * Fills the packet from an order, the reverse of ObjOrder.setData for a packet.
         * bind_order_count, click_lock_time and the local fields have no place in the packet and
         * are not carried.
         */
        public void setObjCopy(ObjOrder _order) {
            m_order_id = _order.order_id;
            m_company_id = _order.company_id;
            m_state_cd = _order.state_cd;
            m_state_flag = _order.state_flag;
            m_driver_id = _order.driver_id;
            m_driver_order_flag = _order.driver_order_flag;
            m_extra_flag = _order.extra_flag;
            m_assign_step = _order.assign_step;
            m_bind_order_id = _order.bind_order_id;
            m_customer_cost = _order.customer_cost;
            m_customer_pay_type_cd = _order.customer_pay_type_cd;
            m_shop_cost = _order.shop_cost;
            m_driver_order_fee = _order.driver_order_fee;
            m_shop_request_time = _order.shop_request_time;
            m_dpt_locate_name = _order.dpt_locate_name;
            m_arv_locate_name = _order.arv_locate_name;
            m_arv_locate_address = _order.arv_locate_address;
            m_arv_locate_alternative_address = _order.arv_locate_alternative_address;
            m_arv_locate_memo = _order.arv_locate_memo;
            m_shop_request_memo = _order.shop_request_memo;
        }

        /**
         * State tests on the raw code, where 7 is cancelled, 1 waiting and 2 accepted; the ranges
         * live in ObjOrder.
         */
        public boolean isRunningOrder() { return ObjOrder.isRunningState(m_state_cd); }
        public boolean isDoneOrder() { return ObjOrder.isDoneState(m_state_cd); }
        public boolean isCountingOrder() { return ObjOrder.isCountingState(m_state_cd); }
        public boolean isCancelOrder() { return ObjOrder.ORDER_STATE.STATE_7.ordinal() == m_state_cd; }
        public boolean isWaitOrder() { return ObjOrder.ORDER_STATE.STATE_1.ordinal() == m_state_cd; }
        public boolean isAcceptOrder() { return ObjOrder.ORDER_STATE.STATE_2.ordinal() == m_state_cd; }

        /**
         * Another company's order is taken only when that company is in the call list and its
         * accepted pay types (one bit per pay type code) hold the order's pay type.
         */
        public boolean isCheckPayTypeOrder(Map<Integer, Integer> _company_call_list) {
            // Without a list, no company is accepted.
            if (_company_call_list == null) return false;
            Integer pay_types = _company_call_list.get(m_company_id);
            // Each pay type code is a bit position. With code 2 the mask is 1 << 2 = 4, so a
            // company value of 6 (binary 110) gives 6 & 4 = 4, true, while 3 (binary 011) gives 0,
            // false. A company missing from the map also gives false.
            return pay_types != null && (pay_types & (1 << m_customer_pay_type_cd)) > 0;
        }
    }

    /**
     * Command 1102, carrying only the order id as an eight-byte long.
     */
    public static class PK_ORDER_DEL extends PK_BASE_SYNC {
        public long m_order_id;

        public PK_ORDER_DEL() { super(1102); }

        @Override
        protected void body(NetIO io) {
            m_order_id = io.l(m_order_id);
        }
    }

    /** A server assignment carries the whole order, as an order add does. */
    public static class PK_SERVER_BAECHA_ASSIGN extends PK_ORDER_ADD {
        /**
         * Command 1201 over PK_ORDER_ADD's body, so the parsed packet can go straight to
         * ObjOrder.setData.
         */
        public PK_SERVER_BAECHA_ASSIGN() { super(1201); }
    }

    /**
     * Command 1203, carrying only an order id.
     */
    public static class PK_SERVER_BAECHA_DENY_RES extends PK_BASE_SYNC {
        public long m_order_id;

        public PK_SERVER_BAECHA_DENY_RES() { super(1203); }

        @Override
        protected void body(NetIO io) {
            m_order_id = io.l(m_order_id);
        }
    }

    /** The answer to a driver's request on one order: accepted (1), refused (0), and a text. */
    public static class PK_ORDER_RESULT extends PK_BASE_SYNC {
        public long m_order_id;
        public int m_result_value;
        public String m_msg_body = "";

        /**
         * Protected, so only the result packets below, each with its own command, are built.
         */
        protected PK_ORDER_RESULT(int _head_cmd) { super(_head_cmd); }

        @Override
        protected void body(NetIO io) {
            // All four results share this layout: a long id, an int result, and then the message
            // string.
            m_order_id = io.l(m_order_id);
            m_result_value = io.i(m_result_value);
            m_msg_body = io.s(m_msg_body);
        }
    }

    /**
     * The four result replies differ only in their command: 1212, 1222, 1232 and 1242.
     */
    public static class PK_DRIVER_BAECHA_RES extends PK_ORDER_RESULT {
        public PK_DRIVER_BAECHA_RES() { super(1212); }
    }

    public static class PK_ORDER_RUN_RES extends PK_ORDER_RESULT {
        public PK_ORDER_RUN_RES() { super(1222); }
    }

    public static class PK_ORDER_HOLD_RES extends PK_ORDER_RESULT {
        public PK_ORDER_HOLD_RES() { super(1232); }
    }

    public static class PK_ORDER_DONE_RES extends PK_ORDER_RESULT {
        public PK_ORDER_DONE_RES() { super(1242); }
    }

    /**
     * Command 1302 with seven ints, a 28-byte body; it has the same fields as ObjStateInfo.
     */
    public static class PK_STATE_INFO_RES extends PK_BASE_SYNC {
        public int m_call_money;
        public int m_today_call_count_2;
        public int m_today_call_count_4;
        public int m_today_call_count_6;
        public int m_today_call_count_t;
        public int m_extra_data_0;
        public int m_extra_data_1;

        public PK_STATE_INFO_RES() { super(1302); }

        @Override
        protected void body(NetIO io) {
            m_call_money = io.i(m_call_money);
            m_today_call_count_2 = io.i(m_today_call_count_2);
            m_today_call_count_4 = io.i(m_today_call_count_4);
            m_today_call_count_6 = io.i(m_today_call_count_6);
            m_today_call_count_t = io.i(m_today_call_count_t);
            m_extra_data_0 = io.i(m_extra_data_0);
            m_extra_data_1 = io.i(m_extra_data_1);
        }
    }

    /**
     * Command 1401: an int type and then a long key, a 12-byte body holding the same pair that
     * ObjMessageData's constructor takes.
     */
    public static class PK_COMMON_PACKET extends PK_BASE_SYNC {
        public int m_data_type;
        public long m_data_key;

        public PK_COMMON_PACKET() { super(1401); }

        @Override
        protected void body(NetIO io) {
            m_data_type = io.i(m_data_type);
            m_data_key = io.l(m_data_key);
        }
    }
}
