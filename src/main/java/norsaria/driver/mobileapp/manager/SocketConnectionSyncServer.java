/*
 * Runs one TCP session per connect call. A new thread connects with a five-second timeout,
 * publishes the socket in m_socket, reports success, and then reads header-and-body packets on
 * that same thread, so listener callbacks run there. Other threads send through sendData, which
 * reads m_socket once and serializes its writes. releaseConnection clears m_socket before closing
 * it, which is how the reader tells a release from a dropped link.
 */
package norsaria.driver.mobileapp.manager;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

import norsaria.driver.mobileapp.event.ISocketEventSyncServer;
import norsaria.driver.mobileapp.protocol_sync.NETHEAD;

/**
 * TCP link to the sync server. Connects on its own thread, then reads header and body of each
 * packet and hands them to the listener. The object may be connected again after a release.
 */
public class SocketConnectionSyncServer {
    private static final int CONNECT_TIMEOUT_MS = 5000;

    private final ISocketEventSyncServer m_listener;
    private volatile Socket m_socket = null;

    public SocketConnectionSyncServer(ISocketEventSyncServer _listener) {
        m_listener = _listener;
    }

    public void makeConnection(final String _ip, final int _port) {
        new Thread(() -> {
            Socket socket = new Socket();
            try {
                socket.connect(new InetSocketAddress(_ip, _port), CONNECT_TIMEOUT_MS);
            } catch (Exception e) {
                // The half-open socket is closed before the failure is reported, and m_socket is
                // left as it was.
                closeQuietly(socket);
                m_listener.onSocketConnectFail();
                return;
            }
            // Published only after connect succeeds, so sendData and isConnected never see an
            // unconnected socket.
            m_socket = socket;
            m_listener.onSocketConnectSuccess();
            readLoop(socket);
        }, "sync.socket.reader").start();
    }

    private void readLoop(Socket _socket) {
        try {
            DataInputStream in = new DataInputStream(_socket.getInputStream());
            while (true) {
                NETHEAD head = NETHEAD.read(in);
                // The body length comes from the header. A negative value makes this allocation
                // throw, which ends the loop through onSocketError.
                byte[] body = new byte[head.data_len];
                // readFully blocks until the whole body arrives, or throws EOFException when the
                // stream ends, which ends the loop as a disconnect.
                in.readFully(body);
                m_listener.onSocketRecvPacket(head, body, head.data_len);
            }
        } catch (IOException e) {
            // A released socket ends quietly; only a live one reports the disconnect.
            if (m_socket == _socket) {
                m_listener.onSocketDisconnected();
            }
        } catch (RuntimeException e) {
            m_listener.onSocketError(String.valueOf(e.getMessage()));
        }
    }

    public boolean sendData(byte[] _buffer, int _length) {
        Socket socket = m_socket;
        if (socket == null) return false;
        try {
            OutputStream out = socket.getOutputStream();
            // Locks the object so that two packets sent from different threads cannot interleave
            // their bytes.
            synchronized (this) {
                out.write(_buffer, 0, _length);
                out.flush();
            }
            return true;
        } catch (IOException e) {
            m_listener.onSocketError(String.valueOf(e.getMessage()));
            return false;
        }
    }

    public boolean isConnected() {
        Socket socket = m_socket;
        return socket != null && socket.isConnected() && !socket.isClosed();
    }

    public void releaseConnection() {
        Socket socket = m_socket;
        // Cleared before closing, so the reader's IOException finds m_socket no longer equal to
        // its own socket.
        m_socket = null;
        closeQuietly(socket);
    }

    private static void closeQuietly(Socket _socket) {
        try {
            if (_socket != null) _socket.close();
        } catch (IOException e) {
        }
    }
}
