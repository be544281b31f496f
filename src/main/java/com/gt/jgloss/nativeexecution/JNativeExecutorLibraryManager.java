package com.gt.jgloss.nativeexecution;

import com.gt.jgloss.nativeexecution.events.JNativeExecutorLibraryManagerListener;

/**
 * Reports start, output, error, finish and cancellation to listeners, each tagged with the name
 * passed to execute or cancelExecution.
 */
public interface JNativeExecutorLibraryManager{

    /**
     * Runs a native command and reports its output to the listeners.
     *
     * @param name name or identifier to associate with this execution
     * @param commandString the command and its arguments, one per element
     */
    public void execute(String name, String... commandString);

    
    /**
     * Listeners are called in registration order, and one added twice gets every event twice.
     */
    public void addListener(JNativeExecutorLibraryManagerListener aListener);
    public void removeListener(Object aListener);
    public int listenerCount();

    /**
     * Cancels the currently running native executable execution.
     *
     * @param name name or identifier for this action
     */
    public void cancelExecution(String name);

    /**
     * Cancels the currently running native executable execution, first
     * passing the termination string to the application if one is given.
     *
     * @param name name or identifier for this action
     * @param terminationString string to pass to the external executable
     * before it is destroyed, or null
     */
    public void cancelExecution(String name, String terminationString);
    
    //Delivers output progress one character at a time instead of per line.
    public void receiveProgressEventsByCharacter(boolean aVal);
}
