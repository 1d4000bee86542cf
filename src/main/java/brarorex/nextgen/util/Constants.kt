/*
 * Holds shared compile-time values: connection timing and type codes, the password length, the
 * preference file name and keys, the default theme and language, a log tag, and server and
 * branding strings.
 */
package brarorex.nextgen.util

object Constants {
    // Connection constants
    const val WS_RECONNECT_DELAY = 100L
    const val WS_PRICE_BUFFER_INTERVAL = 100L
    const val REQUEST_TIMEOUT = 10000L
    
    // Connection types
    const val CONNECTION_TYPE_MOBILE = 0
    const val CONNECTION_TYPE_ANDROID = 4
    const val CONNECTION_TYPE_IOS = 5
    
    // Password
    const val PASSWORD_LENGTH = 5
    
    // Shared Preferences keys
    const val PREF_NAME = "brarorex_prefs"
    /**
     * PreferencesManager stores the whole saved-account list under this key as one JSON array
     * string.
     */
    const val PREF_SAVED_ACCOUNTS = "saved_account"
    const val PREF_AUTO_LOGIN = "auto_login"
    const val PREF_THEME = "app_theme"
    const val PREF_LANGUAGE = "app_language"
    const val PREF_CHART_LAYOUT = "chart_layout"
    const val PREF_APP_STATE = "app_state"
    const val PREF_CURRENT_ACCOUNT = "current_account"
    /**
     * PreferencesManager stores an Int here and reads -1 as unset.
     */
    const val PREF_LAST_FRAGMENT = "last_fragment"
    
    // Default app settings
    const val DEFAULT_THEME = "dark"
    const val DEFAULT_LANGUAGE = "en"
    
    // Logging
    const val TAG = "AcmeX"
    // Server addresses and branding
    const val NG_CENTER = "203.0.113.10:9000"
    const val BROKER_NAME = "Acmex"
    const val PORTAL_BACKUP_URL = "http://backup.example/downloads/app/PortalBackups.txt"
}
