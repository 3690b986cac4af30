/*
 * Wraps android.util.Log so that no call logs unless LOG_ENABLED is true, and every tag gets
 * MAIN_TAG prepended. Both fields are internal vars, so code in the module can switch logging or
 * change the prefix at runtime.
 */
package info.telvavo.api.utils

import android.util.Log
import info.telvavo.api.BuildConfig

object Logger {
    /**
     * Starts from BuildConfig.DEBUG, so logging is on in debug builds and off in release builds.
     */
    internal var LOG_ENABLED = BuildConfig.DEBUG
    /**
     * Joined with no separator: tag "BluetoothUtils" becomes "[Logger]BluetoothUtils".
     */
    internal var MAIN_TAG = "[Logger]"

    @JvmStatic
    fun d(tag: String, msg: String?) {
        if (LOG_ENABLED) {
            Log.d(MAIN_TAG + tag, msg)
        }
    }

    @JvmStatic
    fun d(tag: String, msg: String?, tr: Throwable?) {
        if (LOG_ENABLED) {
            Log.d(MAIN_TAG + tag, msg, tr)
        }
    }

    @JvmStatic
    fun e(tag: String, msg: String?) {
        if (LOG_ENABLED) {
            Log.e(MAIN_TAG + tag, msg)
        }
    }

    @JvmStatic
    fun e(tag: String, msg: String?, tr: Throwable?) {
        if (LOG_ENABLED) {
            Log.e(MAIN_TAG + tag, msg, tr)
        }
    }

    @JvmStatic
    fun i(tag: String, msg: String?) {
        if (LOG_ENABLED) {
            Log.i(MAIN_TAG + tag, msg)
        }
    }

    /**
     * Lacks JvmStatic, unlike the overloads above, so Java code calls it through Logger.INSTANCE.
     */
    fun i(tag: String, msg: String?, tr: Throwable?) {
        if (LOG_ENABLED) {
            Log.i(MAIN_TAG + tag, msg, tr)
        }
    }

    @JvmStatic
    fun v(tag: String, msg: String?) {
        if (LOG_ENABLED) {
            Log.v(MAIN_TAG + tag, msg)
        }
    }

    fun v(tag: String, msg: String?, tr: Throwable?) {
        if (LOG_ENABLED) {
            Log.v(MAIN_TAG + tag, msg, tr)
        }
    }

    /**
     * Logs only the throwable, with no message text.
     */
    fun w(tag: String, tr: Throwable?) {
        if (LOG_ENABLED) {
            Log.w(MAIN_TAG + tag, tr)
        }
    }

    fun w(tag: String, msg: String?, tr: Throwable?) {
        if (LOG_ENABLED) {
            Log.w(MAIN_TAG + tag, msg, tr)
        }
    }

    fun w(tag: String, msg: String?) {
        if (LOG_ENABLED) {
            Log.w(MAIN_TAG + tag, msg)
        }
    }
}
