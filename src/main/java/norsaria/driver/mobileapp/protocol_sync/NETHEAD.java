package norsaria.driver.mobileapp.protocol_sync;

import java.nio.ByteBuffer;

/**
 * Fixed header in front of every sync packet: the command and the body length, big-endian.
 */
public class NETHEAD {
    public static final int HEAD_SIZE = 8;

    public int data_cmd;
    public int data_len;

    public NETHEAD(int _data_cmd, int _data_len) {
        data_cmd = _data_cmd;
        data_len = _data_len;
    }

    public static NETHEAD parsing(byte[] _head) {
        ByteBuffer buffer = ByteBuffer.wrap(_head);
        return new NETHEAD(buffer.getInt(), buffer.getInt());
    }

    public void write(byte[] _buffer) {
        ByteBuffer.wrap(_buffer).putInt(data_cmd).putInt(data_len);
    }
}
