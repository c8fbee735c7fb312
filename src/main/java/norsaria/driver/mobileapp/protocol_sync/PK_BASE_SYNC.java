/*
 * The write-or-read switch lives in NetIO, so subclass bodies need no branches. makeNetBuffer
 * leaves room for the header, lays out the body, and then fills the header once the length is
 * known. parsingNetBuffer reads a body already split from its header.
 */
package norsaria.driver.mobileapp.protocol_sync;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Base of every sync packet. A packet lists its fields once in {@link #body}, which reads them
 * when parsing and writes them when building the buffer.
 */
public abstract class PK_BASE_SYNC {
    private final int m_head_cmd;

    protected PK_BASE_SYNC(int _head_cmd) {
        m_head_cmd = _head_cmd;
    }

    public int getHeadCmd() {
        return m_head_cmd;
    }

    protected abstract void body(NetIO io);

    /** Writes header and body into the buffer and returns the whole length. */
    public int makeNetBuffer(byte[] _buffer) {
        // The caller's buffer must fit both header and body, or ByteBuffer throws
        // BufferOverflowException.
        ByteBuffer buffer = ByteBuffer.wrap(_buffer);
        buffer.position(NETHEAD.HEAD_SIZE);
        body(new NetIO(buffer, true));
        // The position after the body is the total length; for example, an 8-byte body gives 16,
        // and the header gets 16 - 8 = 8.
        int length = buffer.position();
        new NETHEAD(m_head_cmd, length - NETHEAD.HEAD_SIZE).write(_buffer);
        return length;
    }

    public void parsingNetBuffer(byte[] _body, int _offset) {
        // Reading starts at _offset and may run to the array's end; a body shorter than its fields
        // throws BufferUnderflowException.
        body(new NetIO(ByteBuffer.wrap(_body, _offset, _body.length - _offset), false));
    }

    /** Reads or writes one field at a time; strings go as UTF-8 behind their byte length. */
    protected static final class NetIO {
        private final ByteBuffer m_buffer;
        private final boolean m_is_write;

        NetIO(ByteBuffer _buffer, boolean _is_write) {
            m_buffer = _buffer;
            m_is_write = _is_write;
        }

        public int i(int _value) {
            // Each method returns the value written or read, so a body line such as m_x =
            // io.i(m_x) both sends and receives the field.
            if (m_is_write) { m_buffer.putInt(_value); return _value; }
            return m_buffer.getInt();
        }

        public long l(long _value) {
            if (m_is_write) { m_buffer.putLong(_value); return _value; }
            return m_buffer.getLong();
        }

        public double d(double _value) {
            if (m_is_write) { m_buffer.putDouble(_value); return _value; }
            return m_buffer.getDouble();
        }

        public String s(String _value) {
            if (m_is_write) {
                // A null string goes out as an empty one but stays null in the object. For
                // example, "AB" writes length 2 and then two bytes, six bytes in all.
                byte[] bytes = (_value == null ? "" : _value).getBytes(StandardCharsets.UTF_8);
                m_buffer.putInt(bytes.length).put(bytes);
                return _value;
            }
            // The length is a byte count, not a character count, taken from the stream as it
            // stands.
            byte[] bytes = new byte[m_buffer.getInt()];
            m_buffer.get(bytes);
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }
}
