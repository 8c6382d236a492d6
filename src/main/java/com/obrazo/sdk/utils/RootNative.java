package com.obrazo.sdk.utils;

class RootNative {

    /**
     * Stays false when the library is missing. Calling a native method then throws
     * UnsatisfiedLinkError.
     */
    private static boolean libraryLoaded;

    static {
        try {
            System.loadLibrary("tool-checker");
            libraryLoaded = true;
        } catch (UnsatisfiedLinkError e) {
        }
    }

    public boolean isLibraryLoaded() {
        return libraryLoaded;
    }

    // Implemented in the "tool-checker" native library.
    public native int checkForRoot(Object[] additionalRequiredPaths);

    // Implemented in the "tool-checker" native library.
    public native int setLogDebugMessages(boolean logDebugMessages);
}
