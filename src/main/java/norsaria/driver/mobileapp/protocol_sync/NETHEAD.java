/*
 * The reader thread calls read once before each body. Packet building calls write last, once the
 * body length is known.
 */
package norsaria.driver.mobileapp.protocol_sync;

import java.io.DataInputStream;
import java.io.IOException;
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

    /** Reads the next header from the stream, blocking until it is whole. */
    public static NETHEAD read(DataInputStream _in) throws IOException {
        // Throws EOFException if the stream ends partway; the command is read before the length.
        return new NETHEAD(_in.readInt(), _in.readInt());
    }

    public void write(byte[] _buffer) {
        // Writes from index 0 of the buffer, which must hold at least 8 bytes or ByteBuffer throws
        // BufferOverflowException.
        ByteBuffer.wrap(_buffer).putInt(data_cmd).putInt(data_len);
    }
}
