/*
 * Buffers Runnables until the WebView is ready and then runs them in the order they were enqueued.
 * Each method that reads or changes the list holds the instance lock. flush copies and clears the
 * list under the lock but runs the commands outside it. A command that enqueues again therefore
 * adds to the next batch and cannot deadlock.
 */
package com.valrenia.sdk.webview;

import java.util.ArrayList;
import java.util.List;

final class PendingWebViewCommandQueue {
    private final List<Runnable> pendingCommands = new ArrayList<Runnable>();

    synchronized void enqueue(Runnable command) {
        // Null commands are ignored, so the list holds only real commands.
        if (command == null) {
            return;
        }
        pendingCommands.add(command);
    }

    synchronized void runOrEnqueue(boolean ready, Runnable command) {
        if (ready) {
            if (command != null) {
                // Unlike flush, this runs the command while the lock is held.
                command.run();
            }
            return;
        }
        enqueue(command);
    }

    synchronized boolean hasPendingCommands() {
        return !pendingCommands.isEmpty();
    }

    void flush() {
        List<Runnable> commands;
        synchronized (this) {
            if (pendingCommands.isEmpty()) {
                return;
            }
            commands = new ArrayList<Runnable>(pendingCommands);
            pendingCommands.clear();
        }

        for (Runnable command : commands) {
            if (command != null) {
                command.run();
            }
        }
    }

    synchronized void clear() {
        pendingCommands.clear();
    }
}
