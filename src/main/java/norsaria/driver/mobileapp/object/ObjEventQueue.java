/*
 * Holds a received header, its body bytes and the body length together, for handling later.
 */
package norsaria.driver.mobileapp.object;

import norsaria.driver.mobileapp.protocol_sync.NETHEAD;

/** One order packet kept until the order list is set. */
public class ObjEventQueue {
    public NETHEAD recv_head_sync;
    public byte[] recv_body;
    public int body_len;
}
