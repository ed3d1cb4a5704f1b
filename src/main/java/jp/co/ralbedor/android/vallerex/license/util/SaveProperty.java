/*
 * Stores per-user license settings in a private SharedPreferences file named "rigel_license". Each
 * key is a caller-supplied prefix followed by the name of a PreferenceKey constant, and
 * keyWithServiceId can first add a service id to that prefix. initPreferences must run before any
 * read or write. Until then, and again after clear, every getter returns null or false and every
 * save returns false without writing.
 */
package jp.co.ralbedor.android.vallerex.license.util;

import android.content.Context;
import android.content.SharedPreferences;

import jp.co.ralbedor.android.vallerex.capsule.CapsuleServiceInfo;

public class SaveProperty {

    /**
     * Cached handle shared by all static methods. It is null until initPreferences runs and is
     * reset to null by clear.
     */
    private static SharedPreferences preferences = null;

    /**
     * Appends "_" and the id from info.getInfoStringWithId(1), so key "user" with id "42" gives
     * "user_42". A null or empty id returns key unchanged.
     */
    public static String keyWithServiceId(String key, CapsuleServiceInfo info) {
        String id = info.getInfoStringWithId(1);

        if ((null != id) && ( ! id.isEmpty()) ) {
            StringBuilder sb = new StringBuilder(key);
            sb.append('_');
            sb.append(id);

            return sb.toString();
        }

        return key;
    }

    /**
     * Only the first call opens the file; later calls keep the existing handle even when given
     * another context.
     */
    public static void initPreferences(Context context) {
        if (null != preferences) {
            return;
        }

        preferences = context.getSharedPreferences("rigel_license",
                Context.MODE_PRIVATE);
    }

    /**
     * Returns false both when the handle is not initialized and when the flag was never saved.
     */
    public static boolean isAutoAuth(String userKey) {
        if (null == preferences) {
            return false;
        }

        return preferences.getBoolean(userKey
                + PreferenceKey.AUTO_AUTH.toString(), false);
    }

    /**
     * Clear preferences information
     */
    public static void clear(Context context) {
        // Opens the file from the given context rather than the cached handle, so clearing works
        // even when initPreferences never ran.
        SharedPreferences pref = context
                .getSharedPreferences("rigel_license", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.clear().commit();
        // Dropping the handle makes every later read and write a no-op until initPreferences is
        // called again.
        preferences = null;
    }

    public static boolean savePassword(String key, String password) {
        if (null == preferences) {
            return false;
        }

        SharedPreferences.Editor editor = preferences.edit();
        // The enum's toString is the constant name with no separator, so key "u1" is stored as
        // "u1PASSWORD".
        editor.putString(key + PreferenceKey.PASSWORD.toString(), password);
        return editor.commit();
    }

    public static boolean saveAutoAuth(String key, boolean isAutoAuth) {
        if (null == preferences) {
            return false;
        }

        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean(key + PreferenceKey.AUTO_AUTH.toString(), isAutoAuth);
        return editor.commit();
    }

    public static String getPassword(String key) {
        if (null == preferences) {
            return null;
        }

        return preferences.getString(key + PreferenceKey.PASSWORD.toString(),
                null);
    }

    /**
     * set the user id
     */
    public static boolean saveUserId(String userKey, String userId) {
        if (null == preferences) {
            return false;
        }

        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(userKey + PreferenceKey.USER_ID.toString(), userId);
        return editor.commit();
    }

    /**
     * get the user id
     */
    public static String getUserId(String userKey) {
        if (null == preferences) {
            return null;
        }

        return preferences.getString(userKey + PreferenceKey.USER_ID.toString(),
                null);
    }

    /**
     * Constant names become stored key suffixes, so renaming one stops existing saved values from
     * being found.
     */
    private enum PreferenceKey {
        LICENSE_ID, USER_ID, PASSWORD, SAVE_ID, SAVE_PASS, AUTO_AUTH
    }
}
