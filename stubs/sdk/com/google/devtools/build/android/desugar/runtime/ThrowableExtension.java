/*
 * Replacement for the desugar runtime's ThrowableExtension (added to an app by the Android
 * build's desugaring step, not served by any registry): only the call the project makes,
 * printStackTrace(Throwable), which prints the throwable's stack trace.
 */
package com.google.devtools.build.android.desugar.runtime;

public final class ThrowableExtension {

    private ThrowableExtension() {
    }

    public static void printStackTrace(Throwable throwable) {
        throwable.printStackTrace();
    }
}
