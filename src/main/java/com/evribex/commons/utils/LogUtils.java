/*
 * Builds a log tag from the class's simple name, e.g. "EvribexServiceClient".
 */
package com.evribex.commons.utils;

public class LogUtils {

    public static String makeLogTag(Class<?> cls) {
        return cls.getSimpleName();
    }
}
