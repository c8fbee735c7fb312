/*
 * Keeps the type as a raw int; mapping it through TYPE.fromOrdinal is left to the reader.
 */
package norsaria.driver.mobileapp.object;

/** A message the server announced: its type, its key and, once fetched, its text. */
public class ObjMessageData {
    public enum TYPE {
        MSG_FROM_COMPANY, MSG_FROM_SHOP, SYSTEM_MSG_TO_CLIENT, NOTICE_BOARD;

        public static TYPE fromOrdinal(int _ordinal) {
            // Unlike the other fromOrdinal methods in these files, an unknown code yields null, so
            // callers must check it before switching on it.
            if (_ordinal < 0 || _ordinal >= values().length) return null;
            return values()[_ordinal];
        }
    }

    public int data_type;
    public long data_key;
    public String msg_head = "";
    public String msg_body = "";

    public ObjMessageData(int _data_type, long _data_key) {
        data_type = _data_type;
        data_key = _data_key;
    }
}
