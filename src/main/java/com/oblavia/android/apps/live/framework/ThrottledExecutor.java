/*
 * Runs submitted Runnables on a backing Executor while letting at most maxConcurrent of them run
 * at once. Waiting and running tasks sit in two circular doubly linked lists, pendingHead and
 * activeHead, guarded by one lock. Each submission and each finished task calls onTaskFinished,
 * which starts at most one waiting task. The returned handle can cancel or move a task to the
 * front until it starts.
 */
package com.oblavia.android.apps.live.framework;

import java.util.concurrent.Executor;

/**
 *
 * Helper for running tasks in a queue on a pool of worker threads.
 * Tasks can be injected at the start or end of the queue.
 *
 */
public class ThrottledExecutor {

    /**
     * This lock guards both list heads, activeCount and the prev/next links and started flag of
     * every task.
     */
    private final Object lock = new Object();
    /**
     * A null head means the list is empty; a single task links to itself.
     */
    private QueuedTask pendingHead;
    private QueuedTask activeHead = null;
    private int activeCount = 0;
    private final int maxConcurrent;
    private final Executor executor;

    public ThrottledExecutor(int maxConcurrent) {
        // Delegates to the two-argument constructor with the executor from AppConfig.
        this(maxConcurrent, AppConfig.getThreadPoolExecutor());
    }

    private void runTask(final QueuedTask task) {
        executor.execute(new Runnable() {
            public void run() {
                try {
                    task.getRunnable().run();
                } finally {
                    onTaskFinished(task);
                }
            }
        });
    }

    /**
     * A null argument only tries to start a task; otherwise the finished task is unlinked from the
     * active list first. At most one task starts per call, so with a limit of 8 the count can
     * reach 8 but never 9.
     */
    private void onTaskFinished(QueuedTask finished) {
        QueuedTask toStart = null;
        synchronized (lock) {
            if (finished != null) {
                activeHead = finished.unlink(activeHead);
                --activeCount;
            }
            if (activeCount < maxConcurrent && pendingHead != null) {
                QueuedTask next = pendingHead;
                pendingHead = next.unlink(pendingHead);
                activeHead = next.insertInto(activeHead, false);
                ++activeCount;
                // The started flag is set under the lock, which makes later cancel and moveToFront
                // calls on this task return without acting.
                next.setStarted(true);
                toStart = next;
            }
        }
        if (toStart != null) {
            // The task is handed to the executor outside the lock.
            runTask(toStart);
        }
    }

    private void drainQueue() {
        onTaskFinished(null);
    }

    public TaskHandle submit(Runnable runnable) {
        // Plain submit inserts at the front, so the most recently submitted waiting task starts
        // first.
        return submitWithPriority(runnable, true);
    }

    public TaskHandle submitWithPriority(Runnable runnable, boolean front) {
        QueuedTask task = new QueuedTask(runnable);
        synchronized (lock) {
            pendingHead = task.insertInto(pendingHead, front);
        }
        drainQueue();
        return task;
    }

    public ThrottledExecutor(int maxConcurrent, Executor executor) {
        this.maxConcurrent = maxConcurrent;
        this.executor = executor;
    }

    private class QueuedTask implements TaskHandle {
        private final Runnable runnable;
        private boolean started;
        private QueuedTask prev;
        private QueuedTask next;

        QueuedTask(Runnable r) {
            runnable = r;
        }

        public void moveToFront() {
            synchronized (lock) {
                // A null next means the task is no longer linked in the pending list.
                if (!isStarted() && next != null) {
                    pendingHead = unlink(pendingHead);
                    pendingHead = insertInto(pendingHead, true);
                }
            }
        }

        QueuedTask insertInto(QueuedTask head, boolean front) {
            // With a null head the task forms a one-element ring. Otherwise it is linked just
            // before the head, which in a ring is the tail. Returning this makes it the new head,
            // a front insert; returning head leaves it at the back.
            if (head == null) {
                prev = this;
                next = this;
                head = this;
            } else {
                next = head;
                prev = head.prev;
                prev.next = this;
                head.prev = this;
            }
            return front ? this : head;
        }

        Runnable getRunnable() {
            return runnable;
        }

        public boolean cancel() {
            synchronized (lock) {
                // This succeeds only while the task is still waiting; a started or already removed
                // task returns false and runs or ran as usual.
                if (!isStarted() && next != null) {
                    pendingHead = unlink(pendingHead);
                    return true;
                }
            }
            return false;
        }

        public boolean isStarted() {
            return started;
        }

        QueuedTask unlink(QueuedTask head) {
            // Removing the head advances it to next. If next is the task itself, it was the only
            // element and the list becomes empty. Links are cleared so later checks on next see
            // the task as unlinked.
            if (head == this) {
                head = next;
                if (head == this) {
                    head = null;
                }
            }
            next.prev = prev;
            prev.next = next;
            prev = null;
            next = null;
            return head;
        }

        void setStarted(boolean started) {
            this.started = started;
        }
    }

    public interface TaskHandle {
        boolean cancel();
        void moveToFront();
    }
}
