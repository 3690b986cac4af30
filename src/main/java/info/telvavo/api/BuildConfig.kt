package info.telvavo.api

/**
 * Build constants of the library, as the Android build would generate them. Logging follows
 * DEBUG.
 */
object BuildConfig {
    const val DEBUG = true
}
