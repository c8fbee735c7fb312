/*
 * Holds the same fields as the socket login reply packet, one for one, with its strings starting
 * empty.
 */
package norsaria.driver.mobileapp.object;

/** The sync server's answer to the socket login. */
public class ObjLoginInfoSocketServer {
    public int result_value;
    public int encrypt_value;
    public long server_ticks_sec;
    public int driver_baecha_hold_sec;
    public int driver_company_id;
    public int extra_data_0;
    public int extra_data_1;
    public String msg_head = "";
    public String msg_body = "";
}
