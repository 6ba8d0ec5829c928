/*
 * Static logging and toast helpers grouped by level, each with overloads that take a Class, an
 * explicit tag or neither, with or without a Throwable. Class overloads build the tag as TAG plus
 * the class's simple name, and message-only overloads use TAG itself. Every overload forwards to
 * the (tag, msg) or (tag, msg, throwable) form. Only the LogE forms write to android.util.Log; the
 * other level methods and every Toast method have empty bodies, so calls to them produce nothing.
 */
package com.it.securesystem.support;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.fragment.app.Fragment;

public final class Debug {

    private static final String TAG = "|| Debug || ";
    private static final String CONTEXT_IS_NULL = "Context is null ";

    private Debug() {
        // It is private!
    }
    /**
     * For example, LogD(Address.class, "x") forwards with the tag "|| Debug || Address".
     * String.valueOf turns a null message into the text "null", and a null class throws
     * NullPointerException.
     */
    public static void LogD(Class aClass, String msg) {
        LogD(TAG.concat(aClass.getSimpleName()), String.valueOf(msg));
    }

    public static void LogD(String tag, String msg) {
    }

    public static void LogD(String msg) {
        LogD(TAG, String.valueOf(msg));
    }

    public static void LogD(Class aClass, String msg, Throwable e) {
        LogD(TAG.concat(aClass.getSimpleName()), String.valueOf(msg), e);
    }

    public static void LogD(String tag, String msg, Throwable e) {
    }

    public static void LogD(String msg, Throwable e) {
        LogD(TAG, String.valueOf(msg), e);
    }

    public static void LogI(Class aClass, String msg) {
        LogI(TAG.concat(aClass.getSimpleName()), String.valueOf(msg));
    }

    public static void LogI(String tag, String msg) {
    }

    public static void LogI(String msg) {
        LogI(TAG, String.valueOf(msg));
    }

    /**
     * Logs only the intent's action under TAG; a null intent is ignored and a null action prints
     * as "null".
     */
    public static void LogI(Intent intent) {
        if (intent == null) {
            return;
        }
        LogI(TAG, String.valueOf(intent.getAction()));
    }
    public static void LogI(Class aClass, String msg, Throwable e) {
        LogI(TAG.concat(aClass.getSimpleName()), String.valueOf(msg), e);
    }

    public static void LogI(String tag, String msg, Throwable e) {
    }

    public static void LogI(String msg, Throwable e) {
        LogI(TAG, String.valueOf(msg), e);
    }

    public static void LogE(Class aClass, String msg) {
        LogE(TAG.concat(aClass.getSimpleName()), String.valueOf(msg));
    }

    /**
     * Error logs reach the Android log only here or in the three-argument form below, and every
     * LogE overload ends in one of them.
     */
    public static void LogE(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void LogE(String msg) {
        LogE(TAG, String.valueOf(msg));
    }

    public static void LogE(Class aClass, String msg, Throwable e) {
        LogE(TAG.concat(aClass.getSimpleName()), String.valueOf(msg), e);
    }

    public static void LogE(String tag, String msg, Throwable e) {
        Log.e(tag, msg, e);
    }

    /**
     * Also matches (tag, throwable) pairs such as Debug.LogE(TAG, e) in Address: the caller's tag
     * then becomes the message, and TAG is the log tag.
     */
    public static void LogE(String msg, Throwable e) {
        LogE(TAG, String.valueOf(msg), e);
    }

    public static void LogV(Class aClass, String msg) {
        LogV(TAG.concat(aClass.getSimpleName()), String.valueOf(msg));
    }

    public static void LogV(String tag, String msg) {
    }

    public static void LogV(String msg) {
        LogV(TAG, String.valueOf(msg));
    }

    public static void LogV(Class aClass, String msg, Throwable e) {
        LogV(TAG.concat(aClass.getSimpleName()), String.valueOf(msg), e);
    }

    public static void LogV(String tag, String msg, Throwable e) {
    }

    public static void LogV(String msg, Throwable e) {
        LogV(TAG, String.valueOf(msg), e);
    }

    public static void LogWTF(Class aClass, String msg) {
        LogV(TAG.concat(aClass.getSimpleName()), String.valueOf(msg));
    }

    public static void LogWTF(String tag, String msg) {
    }

    public static void LogWTF(String msg) {
        LogV(TAG, String.valueOf(msg));
    }

    public static void LogWTF(Class aClass, String msg, Throwable e) {
        LogV(TAG.concat(aClass.getSimpleName()), String.valueOf(msg), e);
    }

    public static void LogWTF(String tag, String msg, Throwable e) {
    }

    public static void LogWTF(String msg, Throwable e) {
        LogV(TAG, String.valueOf(msg), e);
    }

    public static <T extends Fragment> void Toast(T fragment, String line) {
    }

    public static <T extends Context> void Toast(T context, String line) {
    }

    public static void Toast(Object aClass, String tag, String line) {
    }

    public static void Toast(Context context, String tag, String line) {
    }
}
