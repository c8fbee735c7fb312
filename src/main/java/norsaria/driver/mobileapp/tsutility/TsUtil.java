/*
 * Static helpers that screens and server clients share: blank-string checks, money and time
 * formatting, device identity, and copying JSON into objects. Device identity covers the phone
 * number, the emulator check and a per-device UUID. The methods keep no state and do not call one
 * another, except that the phone number read uses isEmptyString. fillFields is the bridge from
 * server replies to model objects: it copies each JSON key into the public field of the same name
 * by reflection.
 */
package norsaria.driver.mobileapp.tsutility;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.UUID;

/** Small helpers shared by the screens and the server clients. */
public class TsUtil {

    public static boolean isEmptyString(String _text) {
        // Whitespace-only text counts as empty, so "  " gives true just as null does.
        return _text == null || _text.trim().isEmpty();
    }

    /** "1,234" for 1234. */
    public static String formatMoney(long _money) {
        // The "0" in the pattern keeps a digit for zero, so 0 gives "0" and -1234 gives "-1,234".
        // The grouping separator comes from the default locale.
        return new DecimalFormat("#,##0").format(_money);
    }

    public static int getCurrentTimeStampSecond() {
        // Integer division drops the milliseconds, so 1,700,000,000,999 ms becomes 1,700,000,000 s
        // before the cast to int.
        return (int) (System.currentTimeMillis() / 1000);
    }

    /** A time stamp in seconds as "yyyyMMddHHmmss". */
    public static String getTimeStampToDateTimeLong(int _time_stamp_sec) {
        // The 1000L makes the product a long. 1,700,000,000 * 1000 in int arithmetic would wrap to
        // a wrong date. The text is in the device's default time zone.
        return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(_time_stamp_sec * 1000L));
    }

    /** The device's own number in the local form ("010..."), or "" when it cannot be read. */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getDevicePhoneNumber(Context _context) {
        // Either permission is enough: the method returns "" here only when both are denied.
        if (PackageManager.PERMISSION_GRANTED != _context.checkSelfPermission(Manifest.permission.READ_PHONE_NUMBERS)
                && PackageManager.PERMISSION_GRANTED != _context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)) {
            return "";
        }
        try {
            TelephonyManager manager = (TelephonyManager) _context.getSystemService(Context.TELEPHONY_SERVICE);
            String number = manager == null ? null : manager.getLine1Number();
            if (isEmptyString(number)) return "";
            // Only digits and '+' are kept, so "+82 10-1234-5678" becomes "+821012345678". The
            // next line then turns that into "01012345678".
            number = number.replaceAll("[^0-9+]", "");
            return number.startsWith("+82") ? "0" + number.substring(3) : number;
        } catch (SecurityException e) {
            return "";
        }
    }

    public static boolean isEmulator() {
        return Build.FINGERPRINT.startsWith("generic") || Build.FINGERPRINT.contains("emulator")
                || Build.MODEL.contains("Emulator") || Build.MODEL.contains("Android SDK built for")
                || Build.PRODUCT.contains("sdk");
    }

    /** A stable id for this install, made from the device's Android id. */
    @SuppressLint("HardwareIds")
    public static UUID getDeviceUUID(Context _context) {
        String android_id = Settings.Secure.getString(_context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // String.valueOf turns a null id into the text "null" rather than throwing.
        // nameUUIDFromBytes gives the same UUID for the same id on every call.
        return UUID.nameUUIDFromBytes(String.valueOf(android_id).getBytes(StandardCharsets.UTF_8));
    }

    /** Copies each key of the JSON object into the public field of the same name, where there is one. */
    public static void fillFields(Object _target, JSONObject _json) {
        Iterator<String> keys = _json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            try {
                // getField finds only public fields, inherited ones included. A private field of
                // the same name raises NoSuchFieldException and the key is skipped.
                Field field = _target.getClass().getField(key);
                Class<?> type = field.getType();
                // Fields of any other type are passed over silently. The org.json getters convert
                // where they can, so a JSON string "5" fills an int field with 5.
                if (type == int.class) field.setInt(_target, _json.getInt(key));
                else if (type == long.class) field.setLong(_target, _json.getLong(key));
                else if (type == double.class) field.setDouble(_target, _json.getDouble(key));
                else if (type == boolean.class) field.setBoolean(_target, _json.getBoolean(key));
                else if (type == String.class) field.set(_target, _json.getString(key));
            } catch (NoSuchFieldException e) {
                // Keys the object does not hold are left out.
            } catch (Exception e) {
                // A value the getter cannot convert, such as "abc" for an int field, stops the
                // whole copy here. Keys already copied stay set.
                throw new IllegalArgumentException("bad value for " + key, e);
            }
        }
    }
}
