/*
 * Maps a stored alert choice to the system's default notification, alarm or ringtone sound and
 * plays it once through RingtoneManager; NONE stays silent.
 */
package norsaria.driver.mobileapp.manager;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

/** Plays the alert chosen for a new assignment with the system's sounds. */
public class SoundManager {
    public enum SOUND_TYPE {
        NONE, NOTIFICATION, ALARM, RINGTONE;

        /**
         * Turns a stored number into a type, and any negative or too-large value becomes NONE; for
         * example, 4 gives NONE and 2 gives ALARM.
         */
        public static SOUND_TYPE fromOrdinal(int _ordinal) {
            if (_ordinal < 0 || _ordinal >= values().length) return NONE;
            return values()[_ordinal];
        }
    }

    private final Context m_context;

    public SoundManager(Context _context) {
        m_context = _context;
    }

    public void play(SOUND_TYPE _type) {
        int ringtone_type;
        switch (_type) {
            case NOTIFICATION: ringtone_type = RingtoneManager.TYPE_NOTIFICATION; break;
            case ALARM: ringtone_type = RingtoneManager.TYPE_ALARM; break;
            case RINGTONE: ringtone_type = RingtoneManager.TYPE_RINGTONE; break;
            default: return;
        }
        Uri uri = RingtoneManager.getDefaultUri(ringtone_type);
        Ringtone ringtone = RingtoneManager.getRingtone(m_context, uri);
        // getRingtone can return null when no sound can be found, and then nothing plays.
        if (ringtone != null) ringtone.play();
    }
}
