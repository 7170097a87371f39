/*
 * Holds one saved Wi-Fi network and captive-portal login, and moves it to and from a private
 * SharedPreferences file. load() reads each of the ten fields with a default, so a missing key
 * gives an empty string, except security, portalUserField and portalPassField, which fall back to
 * auto, username and password. save() writes all ten fields back under the same keys. The has*
 * checks tell callers which parts of the profile are filled in.
 */
package com.dradatro.helper

import android.content.Context

/**
 * The saved wifi / portal profile, kept device-local in SharedPreferences.
 * It is NOT encrypted at rest.
 */
data class Profile(
    val ssid: String,
    val wifiPass: String,
    val security: String,        // defaults to "auto"
    val portalUrl: String,
    val portalUserField: String, // form field name, defaults to "username"
    val portalUser: String,
    val portalPassField: String, // defaults to "password"
    val portalPass: String,
    val portalExtra: String,
    val asIs: Boolean = false,
) {
    val hasNetwork get() = ssid.isNotBlank()
    val hasPortal get() = portalUrl.isNotBlank()
    /**
     * True when either the portal user or the password is non-blank, so a profile with only a
     * password still counts as having credentials.
     */
    val hasCreds get() = portalUser.isNotBlank() || portalPass.isNotBlank()

    companion object {
        private const val PROFILE_PREFS = "dradatro_helper_profile"

        fun load(c: Context): Profile {
            val p = c.getSharedPreferences(PROFILE_PREFS, Context.MODE_PRIVATE)
            // Each ?: repeats the default because getString returns a nullable type even when a
            // default is passed.
            return Profile(
                ssid = p.getString("ssid", "") ?: "",
                wifiPass = p.getString("wifiPass", "") ?: "",
                security = p.getString("security", "auto") ?: "auto",
                portalUrl = p.getString("portalUrl", "") ?: "",
                portalUserField = p.getString("portalUserField", "username") ?: "username",
                portalUser = p.getString("portalUser", "") ?: "",
                portalPassField = p.getString("portalPassField", "password") ?: "password",
                portalPass = p.getString("portalPass", "") ?: "",
                portalExtra = p.getString("portalExtra", "") ?: "",
                asIs = p.getBoolean("asIs", false),
            )
        }

        fun save(c: Context, profile: Profile) {
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background without reporting failure, so a later load() in the same process sees the
            // new values.
            c.getSharedPreferences(PROFILE_PREFS, Context.MODE_PRIVATE).edit()
                .putString("ssid", profile.ssid)
                .putString("wifiPass", profile.wifiPass)
                .putString("security", profile.security)
                .putString("portalUrl", profile.portalUrl)
                .putString("portalUserField", profile.portalUserField)
                .putString("portalUser", profile.portalUser)
                .putString("portalPassField", profile.portalPassField)
                .putString("portalPass", profile.portalPass)
                .putString("portalExtra", profile.portalExtra)
                .putBoolean("asIs", profile.asIs)
                .apply()
        }
    }
}
