/*
 * Stand-in for the Kakao map SDK's Utility.getKeyHash (the SDK is not served by the registries
 * this build reaches): the app's signing-key hash, SHA of the package's first signature in
 * Base64, or null when the package has no signature.
 */
package com.kakao.util.maps.helper;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Base64;

import java.security.MessageDigest;

public class Utility {
    @SuppressWarnings("deprecation")
    public static String getKeyHash(Context _context) {
        try {
            PackageInfo info = _context.getPackageManager().getPackageInfo(_context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (info.signatures == null || info.signatures.length == 0) return null;
            MessageDigest digest = MessageDigest.getInstance("SHA");
            digest.update(info.signatures[0].toByteArray());
            return Base64.encodeToString(digest.digest(), Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }
}
