/*
 * Masks accesskey and jwt values in each message, then writes it to Logcat by level. Error and
 * warning messages also become Sentry breadcrumbs. The overloads that take a throwable or the name
 * of a null value also send an exception event to Sentry.
 */
package com.norvivan.androidapp.helper;

import android.util.Log;

import io.sentry.Breadcrumb;
import io.sentry.Sentry;
import io.sentry.SentryLevel;

public class Logger {
    public static final int ERROR = Log.ERROR;

    public static void log(String tag, int level, String msg){
        // Each key may be quoted and followed by ':', ' ' or '=', and it swallows up to three
        // dot-separated word runs. For example, "accesskey=abc.def&x=1" becomes "accesskey
        // redacted&x=1". msg must not be null, since replaceAll is called on it.
        String replaced = msg.replaceAll("\"?accesskey\"?[: =]?\"?([\\w-]*\\.?[\\w-]*\\.?[\\w-]*)[^&,\"}]?", "accesskey redacted");
        replaced = replaced.replaceAll("\"?jwt\"?[: =]?\"?([\\w-]*\\.?[\\w-]*\\.?[\\w-]*)[^&,\"}]?", "jwt redacted");
        // DEBUG and INFO both go to Log.d. Any level other than these, WARN and ERROR (such as
        // VERBOSE or ASSERT) goes to Log.v.
        switch(level){
            case Log.DEBUG:
            case Log.INFO:
                Log.d(tag, replaced);
                break;
            case Log.ERROR:
                // A breadcrumb is only attached to later Sentry events and is not sent by itself.
                // Here the tag is the data key and "TAG" is its value.
                Breadcrumb breadcrumb = new Breadcrumb();
                breadcrumb.setLevel(io.sentry.SentryLevel.ERROR);
                breadcrumb.setCategory("log_error");
                breadcrumb.setMessage(replaced);
                breadcrumb.setData(tag, "TAG");
                Sentry.getCurrentScopes().addBreadcrumb(breadcrumb);
                Log.e(tag, replaced);
                break;
            case Log.WARN:
                Breadcrumb breadcrumb_warn = new Breadcrumb();
                breadcrumb_warn.setLevel(io.sentry.SentryLevel.WARNING);
                breadcrumb_warn.setCategory("log_error");
                breadcrumb_warn.setMessage(replaced);
                breadcrumb_warn.setData(tag, "TAG");
                Sentry.getCurrentScopes().addBreadcrumb(breadcrumb_warn);
                Log.w(tag, replaced);
                break;
            default:
                Log.v(tag, replaced);
                break;
        }
    }

    /** the older argument order */
    public static void log(int level, String tag, String msg) {
        log(tag, level, msg);
    }

    /** logs and reports the throwable to Sentry */
    public static void log(String tag, int level, String msg, Throwable throwable) {
        log(tag, level, msg);
        Sentry.captureException(throwable);
    }

    /** reports a value that is unexpectedly null */
    public static void log(String what) {
        // Logs "<what> is null" and captures a NullPointerException carrying the name, so the
        // Sentry report gets a stack trace.
        log("Logger", Log.ERROR, what + " is null");
        Sentry.captureException(new NullPointerException(what));
    }

    /** logs and reports that the value named what is unexpectedly null */
    public static void log(String tag, int level, String msg, String what) {
        log(tag, level, msg, new NullPointerException(what));
    }

    /** reports the throwable at the level */
    public static void log(int level, Throwable throwable) {
        log("Logger", level, String.valueOf(throwable), throwable);
    }
}
