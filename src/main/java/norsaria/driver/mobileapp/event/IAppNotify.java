/*
 * Defines the events AppCore sends to the current screen and the callback that receives them; the
 * object argument is null when an event is sent without one.
 */
package norsaria.driver.mobileapp.event;

/** Implemented by the screens: AppCore hands them each event on the main thread. */
public interface IAppNotify {
    enum APP_NOTIFY {
        SYNC_SOCKET_CONNECT_SUCCESS,
        SYNC_SOCKET_CONNECT_FAIL,
        SYNC_SOCKET_DISCONNECTED,
        SYNC_SOCKET_RECV_PACKET,
        SYNC_SOCKET_SHUT_DOWN,
        SYNC_SOCKET_USER_RECONNECT,
        SYNC_SOCKET_ASSIGN_ADD_PACKET,
        SYNC_SOCKET_ASSIGN_DEL_PACKET,
        LIST_DATA_CHANGE,
        SERVER_COMMON_MESSAGE,
        SYSTEM_MESSAGE_TO_CLIENT,
        SERVER_NOTICE_BOARD
    }

    void onAppNotify(APP_NOTIFY _event_type, Object _obj);
}
