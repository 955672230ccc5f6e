/*
 * Persists the selected SAF name and the session's client id, request id and last-used time in the
 * app's default shared preferences; ClientSession reads these at startup and rewrites them on
 * every id use.
 */
package com.dalvetia.goldilocks.models.binding;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;
import androidx.preference.PreferenceManager;

import com.dalvetia.goldilocks.models.saf.SafDocument;
import com.dalvetia.goldilocks.models.msg.MessageId;

final class ClientPrefs {
    private static final String PREF_KEY_SAF = "pref_key_saf";
    private static final String PREF_KEY_REQ_ID = "pref_key_req_id";
    private static final String PREF_KEY_CLIENT_ID = "pref_key_client_id";
    private static final String PREF_KEY_CLIENT_ID_LAST_USED_DATE = "pref_key_client_id_last_used_date";

    private final SharedPreferences prefs;

    ClientPrefs(Context context) {
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }

    /**
     * Stores only the document's system name. Null clears the value, so getSaf then returns null.
     */
    void setSaf(SafDocument newSaf) {
        if (newSaf == null) {
            prefs.edit().putString(PREF_KEY_SAF, null).apply();
        } else {
            prefs.edit().putString(PREF_KEY_SAF, newSaf.getSystemName()).apply();
        }
    }

    @Nullable
    String getSaf() {
        return prefs.getString(PREF_KEY_SAF, null);
    }

    /**
     * Writes all three values in one edit, and apply saves them asynchronously.
     */
    void saveBinding(MessageId clientId, int reqId, long lastUsedDate) {
        prefs.edit()
                .putInt(PREF_KEY_REQ_ID, reqId)
                .putLong(PREF_KEY_CLIENT_ID, clientId.getValue())
                .putLong(PREF_KEY_CLIENT_ID_LAST_USED_DATE, lastUsedDate)
                .apply();
    }

    @Nullable
    MessageId getClientId() {
        // A stored or default value of 0 means no client id, so null is returned.
        long temp = prefs.getLong(PREF_KEY_CLIENT_ID, 0);
        if (temp != 0) {
            return MessageId.of(temp);
        }
        return null;
    }

    long getLastUsedDate() {
        return prefs.getLong(PREF_KEY_CLIENT_ID_LAST_USED_DATE, 0);
    }

    int getReqId() {
        return prefs.getInt(PREF_KEY_REQ_ID, 0);
    }
}
