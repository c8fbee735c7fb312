/*
 * Mirrors the state info reply packet's seven ints, field for field, and holds them after parsing.
 */
package norsaria.driver.mobileapp.object;

/** The driver's call money and today's call counts, as the sync server reports them. */
public class ObjStateInfo {
    public int call_money;
    public int today_call_count_2;
    public int today_call_count_4;
    public int today_call_count_6;
    public int today_call_count_t;
    public int extra_data_0;
    public int extra_data_1;
}
