/*
 * Routes app logging to android.util.Log for the info, warning and error levels, while debug and
 * verbose calls are accepted and discarded.
 */
package com.mivedor.util;

public class Log
{
    public static void i(String tag, String msg)
    {
        android.util.Log.i(tag, msg);
    }

    public static void i(String tag, String msg, Throwable t)
    {
        android.util.Log.i(tag, msg, t);
    }

    public static void w(String tag, String msg)
    {
        android.util.Log.w(tag, msg);
    }

    public static void w(String tag, Throwable t)
    {
        android.util.Log.w(tag, t);
    }

    public static void w(String tag, String msg, Throwable t)
    {
        android.util.Log.w(tag, msg, t);
    }

    /**
     * Empty body: debug and verbose messages, with or without a throwable, are never written.
     */
    public static void d(String tag, String msg)
    {
    }

    public static void d(String tag, String msg, Throwable t)
    {
    }

    public static void v(String tag, String msg)
    {
    }

    public static void v(String tag, String msg, Throwable t)
    {
    }

    public static void e(String tag, String msg)
    {
        android.util.Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable t)
    {
        android.util.Log.e(tag, msg, t);
    }
}
