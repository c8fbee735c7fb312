/*
 * Names each REST call and keeps its relative path as a string without a leading slash.
 */
package norsaria.driver.mobileapp.protocol_rest;

/** The dispatch server's REST endpoints, each a path under the base URL. */
public class ProtocolHttpRest {
    public enum HTTP {
        LOGIN("driver/login"),
        DRIVER_LOGIN_INFO("driver/login_info"),
        ORDER_LIST2("order/list2"),
        ORDER_OBJ_GET("order/obj_get"),
        DRIVER_LOCATE_SET("driver/locate_set"),
        DRIVER_BAECHA_CONFIM("driver/baecha_confirm"),
        RECV_FROM_COMPANY_MSG_GET("message/company_get"),
        RECV_FROM_SHOP_MSG_GET("message/shop_get"),
        ERROR_MESSAGE_SET("app/error_message");

        private final String path;

        HTTP(String _path) { path = _path; }

        /**
         * Returns the path exactly as given; for example, ORDER_LIST2 gives "order/list2", with no
         * base URL or query added here.
         */
        public String getPath() { return path; }
    }
}
