package com.gt.jgloss.nativeexecution;

/**
 * Each call returns a separate manager with its own listener list and process.
 */
public class JNativeExecutorLibraryManagerFactory {

    /**
     * Returns a new instance of the library.
     *
     * @return an instance of the library.
     */
    public static JNativeExecutorLibraryManager createNewInstance() {
        return new JNativeExecutorLibraryManagerImpl();
    }
}
