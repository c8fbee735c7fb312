/*
 * Reads and writes the app's settings in the private "PrefData" preferences. Each read gives a
 * fixed default when its key is missing: false, 0, empty text or DEFAULT_BASE_URL. AppCore reads
 * the base URL and app key through it, and AppDoc reads its saved options through it.
 */
package norsaria.driver.mobileapp.appmain;

import android.content.Context;
import android.content.SharedPreferences;

/** The settings kept on the device, in the same "PrefData" store the screens use. */
public class AppDevice {
    /** The dispatch server on this machine, until a login or the setting names another. */
    public static final String DEFAULT_BASE_URL = "http://127.0.0.1:18080";
    public static final String KEY_BASE_URL = "norsaria_url_address";

    private final SharedPreferences m_prefs;

    public AppDevice(Context _context) {
        m_prefs = _context.getSharedPreferences("PrefData", Context.MODE_PRIVATE);
    }

    public boolean readMemberTermAgree() {
        return m_prefs.getBoolean("member_term_agree", false);
    }

    public int readWhiteListGone() {
        return m_prefs.getInt("white_list_gone", 0);
    }

    public void writeWhiteListGone(int _value) {
        // apply writes in the background, so reads see the new value at once but it may reach
        // storage later.
        m_prefs.edit().putInt("white_list_gone", _value).apply();
    }

    public String readAppKey() {
        return m_prefs.getString("app_key", "");
    }

    public String readBaseUrl() {
        return m_prefs.getString(KEY_BASE_URL, DEFAULT_BASE_URL);
    }

    public int readInt(String _key) {
        return m_prefs.getInt(_key, 0);
    }
}
