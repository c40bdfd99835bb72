/*
 * Wraps each AdTask in an Entry that joins one shared list before it goes to the two-thread pool
 * or to the main-thread Handler. The entry removes itself after running; otherwise cancel removes
 * it and, if it never started, releases the task. List access and the started and cancelled flags
 * are all guarded by the scheduler's own monitor, while release runs outside it.
 */
package com.dalvavel.adsdk;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Runs the SDK's tasks in the background (execute, schedule) or on the main thread (post,
 * runOnUiThread, scheduleTask). Each task is tracked under its group id and its task id until it
 * has run or been cancelled, so a whole group can be checked for or cancelled at once. A task
 * cancelled before it started is released.
 */
public class TaskScheduler {

    private static TaskScheduler instance;

    /**
     * Two daemon threads, so pending background tasks never keep the process alive.
     */
    private static final ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(2, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "Dalvavel-TaskScheduler");
            thread.setDaemon(true);
            return thread;
        }
    });

    private final List<Entry> entries = new ArrayList<>();
    private Handler mainHandler;

    public static synchronized TaskScheduler getInstance() {
        if (instance == null) {
            instance = new TaskScheduler();
        }
        return instance;
    }

    public static Executor getExecutor() {
        return scheduler;
    }

    public static ScheduledExecutorService getScheduler() {
        return scheduler;
    }

    public void execute(AdTask task) {
        schedule(task, 0L, TimeUnit.MILLISECONDS);
    }

    public void schedule(AdTask task, long delay, TimeUnit unit) {
        Entry entry = track(task);
        // If cancel runs before future is set, it finds future null, but the cancelled flag still
        // makes the entry's run return at once.
        synchronized (this) {
            entry.future = scheduler.schedule(entry, delay, unit);
        }
    }

    public void post(AdTask task) {
        scheduleTask(task, 0L);
    }

    public void runOnUiThread(AdTask task) {
        // On the main thread the task runs inline and is not tracked, so cancelGroup cannot stop
        // it.
        if (AdUtils.isMainThread()) {
            task.run();
        } else {
            post(task);
        }
    }

    public void scheduleTask(AdTask task, long delay, TimeUnit unit) {
        scheduleTask(task, unit.toMillis(delay));
    }

    public void scheduleTask(AdTask task, long delayMillis) {
        // The tracked Entry itself is posted, which is what lets cancel remove it with
        // removeCallbacks.
        mainHandler().postDelayed(track(task), delayMillis);
    }

    public synchronized boolean hasGroup(long id) {
        for (Entry entry : entries) {
            // Matches either id, the same rule that cancelGroup uses.
            if (entry.task.groupId == id || entry.task.taskId == id) {
                return true;
            }
        }
        return false;
    }

    public void cancelGroup(long id) {
        cancelGroup(id, false);
    }

    public void cancelGroup(long id, boolean mayInterrupt) {
        cancel(id, null, mayInterrupt);
    }

    /**
     * Cancels the pending tasks of the group that carry this task id, so the caller's next task
     * with that id replaces them.
     */
    public void replaceGroup(long groupId, long taskId, boolean mayInterrupt) {
        cancel(groupId, taskId, mayInterrupt);
    }

    private void cancel(long id, Long taskId, boolean mayInterrupt) {
        List<AdTask> cancelled = new ArrayList<>();
        synchronized (this) {
            Iterator<Entry> it = entries.iterator();
            while (it.hasNext()) {
                Entry entry = it.next();
                // For example, cancelGroup(900100) takes every entry whose group id or task id is
                // 900100, while replaceGroup(900100, 900101, false) takes only entries that have
                // both group 900100 and task id 900101.
                boolean inGroup = taskId == null ? entry.task.groupId == id || entry.task.taskId == id
                        : entry.task.groupId == id && entry.task.taskId == taskId;
                if (inGroup) {
                    // Background entries are cancelled through their future and main-thread
                    // entries are removed from the Handler; a started entry stays listed until its
                    // run finishes.
                    if (entry.future != null) {
                        entry.future.cancel(mayInterrupt);
                    } else {
                        mainHandler().removeCallbacks(entry);
                    }
                    if (!entry.started) {
                        entry.cancelled = true;
                        it.remove();
                        cancelled.add(entry.task);
                    }
                }
            }
        }
        // Released outside the lock: release() takes the task's own monitor.
        for (AdTask task : cancelled) {
            task.release();
        }
    }

    private synchronized Handler mainHandler() {
        // Created once on the main looper and then reused; the looper test rebuilds it only if it
        // ever points elsewhere.
        if (mainHandler == null || mainHandler.getLooper() != Looper.getMainLooper()) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    private synchronized Entry track(AdTask task) {
        Entry entry = new Entry(task);
        entries.add(entry);
        return entry;
    }

    private final class Entry implements Runnable {
        final AdTask task;
        Future<?> future;
        boolean started;
        boolean cancelled;

        Entry(AdTask task) {
            this.task = task;
        }

        @Override
        public void run() {
            synchronized (TaskScheduler.this) {
                // The cancelled check and the started flag are set under the same lock that cancel
                // uses, so a task either runs or is released, never both.
                if (cancelled) {
                    return;
                }
                started = true;
            }
            try {
                task.run();
            } finally {
                // Removed in finally, so a task that throws still leaves the list.
                synchronized (TaskScheduler.this) {
                    entries.remove(this);
                }
            }
        }
    }
}
