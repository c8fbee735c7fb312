/*
 * Callbacks the sync socket fires on connect, failed connect, a received packet with its header
 * and body, disconnect and error.
 */
package norsaria.driver.mobileapp.event;

import norsaria.driver.mobileapp.protocol_sync.NETHEAD;

/** What the sync socket reports to its owner. */
public interface ISocketEventSyncServer {
    void onSocketConnectSuccess();

    void onSocketConnectFail();

    void onSocketRecvPacket(NETHEAD _recv_head, byte[] _recv_body, int _recv_body_length);

    void onSocketDisconnected();

    void onSocketError(String _msg);
}
