/*
 * Receives events for one named run: started, progress as lines or single characters, then
 * finished, error or terminated, on the thread that raised them.
 */
package com.gt.jgloss.nativeexecution.events;

public interface JNativeExecutorLibraryManagerListener {

    public void onExecutionStarted(String imageName);
    public void onExecutionError(String imageName, String error);
    public void onExecutionProgress(String imageName, String progressString);
    public void onExecutionFinished(String imageName);
    public void onExecutionTerminated(String imageName);
    public void onExecutionProgress(String name, int progressCharacter);
}
