/*
 * Launches one fixed command through the manager and prints each event to standard output, acting
 * as its own listener. Since execute blocks, main returns only after the command has ended.
 */
package com.gt.jgloss.nativeexecution.testing;

import com.gt.jgloss.nativeexecution.JNativeExecutorLibraryManagerImpl;
import com.gt.jgloss.nativeexecution.events.JNativeExecutorLibraryManagerListener;

public class tester implements JNativeExecutorLibraryManagerListener {

    public void testLibrary() {
        JNativeExecutorLibraryManagerImpl jnelmi = new JNativeExecutorLibraryManagerImpl();
        jnelmi.addListener(this);
        // The first argument is only a label echoed back in events; the other three become the
        // program name and its two arguments, passed without a shell.
        jnelmi.execute("mystest", "CDIMAGE", "C:\\MYDVD", "C:\\MYTESTERIMAGE.iso");
    }

    public static void main(String[] args) {
        tester t = new tester();
        t.testLibrary();
    }

    @Override
    public void onExecutionStarted(String name) {
        System.out.println(name + ": Execution Started");
    }

    @Override
    public void onExecutionError(String name, String error) {
        System.out.println(name + ": Execution Error" + " The error is: " + error);
    }

    @Override
    public void onExecutionProgress(String name, String progressString) {
        System.out.println(name + ": " + progressString);
    }

    @Override
    public void onExecutionFinished(String name) {
        System.out.println(name + ": conversion finished");
    }

    @Override
    public void onExecutionTerminated(String name) {
        System.out.println(name + ": operation cancelled");
    }

    @Override
    public void onExecutionProgress(String name, int progressCharacter) {
        // Fires only in character mode, which this test never turns on; casting back restores the
        // char that was read and prints it without a newline.
        System.out.print((char) progressCharacter);
    }
}
