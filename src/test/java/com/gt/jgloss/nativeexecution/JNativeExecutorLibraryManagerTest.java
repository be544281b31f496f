/*
 * Tests a manager that runs external programs and reports each run to registered listeners as
 * started, output, error, finished and terminated events. Each test registers Recorder instances
 * that append tagged strings to one shared log, runs a shell script and compares the log with the
 * expected event sequence. Because the assertions follow execute directly, execute is expected to
 * return only after the run has ended. The cancel tests therefore run execute on a second thread,
 * wait on a latch for the first output line and then cancel from the test thread. JUnit 4 builds a
 * fresh test instance per test, so the log, latch and manager are never shared between tests.
 */
package com.gt.jgloss.nativeexecution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.gt.jgloss.nativeexecution.events.JNativeExecutorLibraryManagerListener;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

public class JNativeExecutorLibraryManagerTest {

    /**
     * Bounds every test at 20 seconds, so a process that never ends or a latch that never opens
     * fails the test instead of hanging the build.
     */
    @Rule
    public Timeout timeout = Timeout.seconds(20);
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Synchronized because events can arrive from the runner thread and from cancelExecution on
     * the test thread at the same time.
     */
    private final List<String> log = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Opened by the first line-mode progress event; further countDown calls on an open latch have
     * no effect.
     */
    private final CountDownLatch firstOutput = new CountDownLatch(1);
    private final JNativeExecutorLibraryManager manager = JNativeExecutorLibraryManagerFactory.createNewInstance();

    /** Logs every event as "tag event:name[:detail]". */
    private class Recorder implements JNativeExecutorLibraryManagerListener {
        private final String tag;

        Recorder(String tag) {
            this.tag = tag;
        }

        public void onExecutionStarted(String name) {
            log.add(tag + "Started:" + name);
        }

        public void onExecutionError(String name, String error) {
            log.add(tag + "Error:" + name + ":" + error);
        }

        public void onExecutionProgress(String name, String line) {
            log.add(tag + "Line:" + name + ":" + line);
            // Only line events open the latch, so startLongRunning relies on line mode, which is
            // the manager's default in these tests.
            firstOutput.countDown();
        }

        public void onExecutionFinished(String name) {
            log.add(tag + "Finished:" + name);
        }

        public void onExecutionTerminated(String name) {
            log.add(tag + "Terminated:" + name);
        }

        public void onExecutionProgress(String name, int character) {
            // The int is cast to char, so a newline shows up as a raw "\n" in the log, as in
            // characterModeReportsEveryCharacter.
            log.add(tag + "Char:" + name + ":" + (char) character);
        }
    }

    private void sh(String name, String script) {
        // Runs the script through "sh -c" so pipes, redirection and traps work.
        manager.execute(name, "sh", "-c", script);
    }

    @Test
    public void lineModeReportsStdoutAndStderrLinesInOrder() {
        manager.addListener(new Recorder(""));
        // Stderr's "two" must appear between the stdout lines, and the trailing "\r\n" of "three"
        // must be stripped from the reported line.
        sh("job", "echo one; echo two >&2; printf 'three\\r\\n'");
        assertEquals(Arrays.asList("Started:job", "Line:job:one", "Line:job:two", "Line:job:three", "Finished:job"), log);
    }

    @Test
    public void characterModeReportsEveryCharacter() {
        manager.addListener(new Recorder(""));
        manager.receiveProgressEventsByCharacter(true);
        sh("job", "printf 'a\\nb'");
        assertEquals(Arrays.asList("Started:job", "Char:job:a", "Char:job:\n", "Char:job:b", "Finished:job"), log);
    }

    @Test
    public void failuresReportAnErrorAndNoFinished() {
        manager.addListener(new Recorder(""));
        // A non-zero exit yields a generic error and no Finished event. A program that cannot
        // start still gets Started, then an error carrying the exec failure text.
        sh("exit", "echo partial; exit 3");
        manager.execute("missing", "/no/such/program");
        assertEquals(5, log.size());
        assertEquals(Arrays.asList("Started:exit", "Line:exit:partial",
                "Error:exit:Unknown image creation error occured.", "Started:missing"), log.subList(0, 4));
        assertTrue(log.get(4), log.get(4).startsWith("Error:missing:Cannot run program \"/no/such/program\""));
    }

    @Test
    public void listenersAreCalledInRegistrationOrderPerManager() {
        Recorder a = new Recorder("A ");
        manager.addListener(a);
        manager.addListener(new Recorder("B "));
        // Adding the same listener twice registers it twice, so it is called twice per event.
        manager.addListener(a);
        assertEquals(3, manager.listenerCount());
        JNativeExecutorLibraryManager other = JNativeExecutorLibraryManagerFactory.createNewInstance();
        assertEquals(0, other.listenerCount());
        // The second manager's run must not reach this manager's listeners.
        other.execute("other", "true");
        sh("job", "true");
        assertEquals(Arrays.asList("A Started:job", "B Started:job", "A Started:job",
                "A Finished:job", "B Finished:job", "A Finished:job"), log);
    }

    @Test
    public void removeListenerUndoesOneAdd() {
        Recorder a = new Recorder("A ");
        Recorder b = new Recorder("B ");
        manager.addListener(a);
        manager.addListener(b);
        manager.addListener(a);
        // Removes only the first copy of a, leaving the order b, a.
        manager.removeListener(a);
        assertEquals(2, manager.listenerCount());
        sh("job", "true");
        assertEquals(Arrays.asList("B Started:job", "A Started:job", "B Finished:job", "A Finished:job"), log);
        // Recorder does not override equals, so removing a never-added instance changes nothing.
        manager.removeListener(new Recorder("C "));
        assertEquals(2, manager.listenerCount());
        manager.removeListener(a);
        manager.removeListener(b);
        assertEquals(0, manager.listenerCount());
        log.clear();
        sh("job", "true");
        assertEquals(Collections.emptyList(), log);
    }

    /** Runs the script on another thread and returns once its first line arrived. */
    private Thread startLongRunning(final String script) throws InterruptedException {
        manager.addListener(new Recorder(""));
        Thread runner = new Thread() {
            public void run() {
                sh("job", script);
            }
        };
        runner.start();
        // A timed await fails the test if no line arrives, rather than blocking forever.
        assertTrue(firstOutput.await(10, TimeUnit.SECONDS));
        return runner;
    }

    @Test
    public void cancelExecutionEndsTheProcess() throws Exception {
        // No run is active yet; the call must simply do nothing harmful.
        manager.cancelExecution("early");
        // exec makes sleep the process itself, so ending the process ends the sleep with no shell
        // child left behind.
        Thread runner = startLongRunning("echo ready; exec sleep 60");
        manager.cancelExecution("stop");
        runner.join(10000);
        assertFalse(runner.isAlive());
        assertTrue(log.toString(), log.contains("Terminated:stop"));
        // Once a run has ended, a later cancel has nothing to report.
        sh("done", "true");
        manager.cancelExecution("late");
        assertFalse(log.toString(), log.contains("Terminated:late"));
    }

    @Test
    public void cancelExecutionPassesTheTerminationStringFirst() throws Exception {
        File received = new File(folder.getRoot(), "received");
        // The shell ignores SIGTERM and waits on stdin. It writes to a .tmp file and then renames
        // it, so the polling loop below never reads a partial file.
        Thread runner = startLongRunning("trap '' TERM; echo ready; read x; echo \"$x\" > '" + received
                + ".tmp'; mv '" + received + ".tmp' '" + received + "'");
        manager.cancelExecution("stop", "quit");
        // The runner may log its own end between the two events, after destroy.
        assertEquals(2, log.indexOf("Error:stop:Native application has successfully been closed on users request.\n"
                + "Terminating associated process standby..."));
        assertTrue(log.toString(), log.indexOf("Terminated:stop") > 2);
        runner.join(10000);
        assertFalse(runner.isAlive());
        // The shell ignores SIGTERM and may outlive execute: wait for it to write the file.
        while (!received.exists()) {
            Thread.sleep(20);
        }
        assertEquals(Arrays.asList("quit"), Files.readAllLines(received.toPath()));
    }
}
