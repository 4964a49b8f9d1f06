// Stand-in for the Fyber SDK: logging switch (accepted and ignored).
package com.fyber.utils;

public class FyberLogger {
    public static void enableLogging(boolean enabled) {
    }
}
