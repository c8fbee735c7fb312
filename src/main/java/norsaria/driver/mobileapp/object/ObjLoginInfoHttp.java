/*
 * Plain holder for the driver's login settings, with three enums of bit masks for the config flag
 * fields. String fields start empty, so they are not null unless set so.
 */
package norsaria.driver.mobileapp.object;

/**
 * The driver's login as the HTTP login and DRIVER_LOGIN_INFO give it, the sync server's address
 * among it. Fields carry the names of the reply's keys.
 */
public class ObjLoginInfoHttp {
    /**
     * Each constant is a single bit, so several can share one int and be tested with a bitwise
     * AND. For example, 0x01 | 0x04 = 0x05 holds both USE_DRIVER_ORDER_ASSIGN_REQUEST and
     * NEW_ORDER_RANDOM_DISPLAY.
     */
    public enum DRIVER_COMPANY_CONFIG_FLAG {
        USE_DRIVER_ORDER_ASSIGN_REQUEST(0x01),
        REORDER_VIEW_FIX(0x02),
        NEW_ORDER_RANDOM_DISPLAY(0x04),
        FORCED_ORDER_ASSIGN_HIDE_OTHER(0x08),
        NOTIFY_REPLAY(0x10);

        private final int value;

        DRIVER_COMPANY_CONFIG_FLAG(int _value) { value = _value; }

        public int getValue() { return value; }
    }

    /**
     * Bit values repeat across these enums, so a bit means something only together with the enum
     * it is read against.
     */
    public enum DRIVER_CONFIG_FLAG {
        USE_DRIVER_ORDER_ASSIGN_REQUEST(0x01),
        ORDER_ARV_LOCATE_MEMO_VISIBLE(0x02);

        private final int value;

        DRIVER_CONFIG_FLAG(int _value) { value = _value; }

        public int getValue() { return value; }
    }

    public enum DRIVER_APP_CONFIG_FLAG {
        ORDER_ARV_LOCATE_MEMO_HIDE(0x01);

        private final int value;

        DRIVER_APP_CONFIG_FLAG(int _value) { value = _value; }

        public int getValue() { return value; }
    }

    public String login_key = "";
    public int driver_key;
    public String driver_name = "";
    public int company_id;
    public int company_driver_config_flag;
    public int company_driver_app_config_flag;
    public int driver_config_flag;
    public int driver_attend;
    public int is_send_locate;
    public int limit_new_order;
    public int new_order_random_display_max_sec;
    public int notify_repeat_alarm;
    public int order_delay_sec;
    public int reconnect_task_time;
    public String sync_ip = "";
    public int sync_port;
}
