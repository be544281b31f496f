/*
 * Runs an external command on the calling thread and reports each stage to the registered
 * listeners: started, then progress by line or by character, then finished or error. The running
 * Process is kept in a shared field so that cancelExecution, typically called from another thread
 * while execute blocks, can reach it. Through that field it can write a termination string to the
 * process's input and then destroy it. Listeners are called in registration order, on whichever
 * thread raised the event.
 */
package com.gt.jgloss.nativeexecution;

import com.gt.jgloss.nativeexecution.events.JNativeExecutorLibraryManagerListener;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Vector;

public class JNativeExecutorLibraryManagerImpl implements JNativeExecutorLibraryManager {

    /**
     * Vector starts with one slot and grows by one. add does no duplicate check, so a listener
     * added twice receives every event twice.
     */
    private Vector<JNativeExecutorLibraryManagerListener> listeners;
    /**
     * Volatile so a cancel on another thread sees the process that execute started. It still
     * points to the last process after that process ends, which is why the cancel path checks
     * isAlive.
     */
    private volatile Process process;
    private boolean progressByCharacter = false;

    public JNativeExecutorLibraryManagerImpl() {
        listeners = new Vector<JNativeExecutorLibraryManagerListener>(1, 1);
    }

    /**
     *
     * @param name
     * @param commandString
     */
    @Override
    public void execute(String name, String... commandString) {
        // Blocks until the command closes its output and exits. Started fires before the process
        // is launched, so a failed launch gives listeners started followed by error.
        ProcessBuilder pb = new ProcessBuilder();
        // Merging stderr into stdout lets one reader drain both, so error text arrives as ordinary
        // progress events.
        pb.redirectErrorStream(true);
        
        pb.command(commandString);
        fireExecutionStarted(name);
        try {
            process = pb.start();
            BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()));
            // The mode is read once here and holds for the whole run; changing it mid-run has no
            // effect until the next execute.
            if (progressByCharacter == false) {
                String line;
                // readLine strips the line terminator, so each event carries one line without its
                // newline.
                while ((line = br.readLine()) != null) {
                    fireExecutionProgress(name, line);
                }
            } else {
                int currentChar;
                // read yields one decoded char as 0..65535, or -1 at end of stream, so line
                // terminators are delivered as characters too.
                while ((currentChar = br.read()) != -1) {
                    fireExecutionProgress(name, currentChar);
                }
            }
            br.close();
            // Exit status is checked only after output ends; any non-zero code reports the fixed
            // message below instead of finished, and the code itself is not passed on.
            int exitCode = process.waitFor();
            if (exitCode != 0) {
                fireExecutionError(name, "Unknown image creation error occured.");
                return;
            }
            fireExecutionFinished(name);
        } catch (IOException ex) {
            fireExecutionError(name, ex.getMessage());
        } catch (InterruptedException ie) {
            // Restores the interrupt flag that waitFor cleared, so code further up the calling
            // thread can still see it.
            ie.printStackTrace();
            Thread.currentThread().interrupt();
            fireExecutionError(name, ie.toString());
        }
    }

    /**
     * Concatenates the given command parts without separators.
     * @param rawCommandString
     * @return
     */
    private String processCommandString(String... rawCommandString) {
        StringBuffer processedCMD = new StringBuffer();
        for (int i = 0; i < rawCommandString.length; i++) {
            processedCMD.append(rawCommandString[i]);
        }
        return processedCMD.toString();
    }

    public void addListener(JNativeExecutorLibraryManagerListener aListener) {
        listeners.add(aListener);
    }

    /**
     * Removes the first element equal to the argument; does nothing if it is absent.
     */
    public void removeListener(Object aListener) {
        listeners.remove(aListener);
    }

    public int listenerCount() {
        return listeners.size();
    }

    /**
     * A listener that throws stops delivery to the ones after it, and the exception leaves execute
     * uncaught.
     */
    private void fireExecutionStarted(String imageName) {
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onExecutionStarted(imageName);
        }
    }

    private void fireExecutionError(String imageName, String error) {
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onExecutionError(imageName, error);
        }
    }

    private void fireExecutionProgress(String imageName, String progressString) {
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onExecutionProgress(imageName, progressString);
        }
    }

    private void fireExecutionFinished(String imageName) {
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onExecutionFinished(imageName);
        }
    }

    private void fireExecutionCancelled(String name) {
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onExecutionTerminated(name);
        }
    }

    private void fireExecutionProgress(String name, int progressCharacter) {
        for (int i = 0; i < listeners.size(); i++) {
            listeners.get(i).onExecutionProgress(name, progressCharacter);
        }
    }

    public void cancelExecution(String name) {
        cancelExecution(name, null);
    }

    public void cancelExecution(String name, String terminationString) {
        // Nothing is started yet, or the last process has already ended: there is nothing to cancel.
        if (process == null || !process.isAlive()) {
            return;
        }
        // The string is written exactly as given, with no newline added, so a program that reads
        // lines needs the caller to include one.
        if (terminationString != null) {
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(process.getOutputStream()));
            try {
                //If possible, pass the termination string to the different process.
                bw.write(terminationString);
                bw.flush();
                // Both the successful write and a failed one are reported through
                // onExecutionError, before the process is destroyed and the terminated event
                // fires.
                fireExecutionError(name, "Native application has successfully been closed on users request.\nTerminating associated process standby...");
            } catch (IOException ex) {
                fireExecutionError(name, "Unable to write termination string to the native processes application.\nForcefully terminating process standby...");
            }
        }
        process.destroy();
        fireExecutionCancelled(name);
    }

    public void receiveProgressEventsByCharacter(boolean aVal) {
        this.progressByCharacter = aVal;
    }
}
