package com.telrelia.ranger;

import java.util.ArrayDeque;
import java.util.IdentityHashMap;
import java.util.PriorityQueue;

/**
 * Ranger processor - single processor thread managing all action events in the Ranger system
 */
public class RangerProcessor {
    /**
     * Delay times are measured relative to delayqueue_basetime, not the wall clock, so clock jumps
     * can be absorbed.
     */
    private static class DelayedAction implements Comparable<DelayedAction> {
        private long delaytime;
        private Runnable action;
        public int compareTo(DelayedAction act) {
            return Long.compare(delaytime, act.delaytime);
        }
    };
    private static final PriorityQueue<DelayedAction> delayqueue = new PriorityQueue<DelayedAction>();
    /**
     * Identity map so removeDelayedAction finds the exact Runnable; a second add of the same
     * Runnable replaces its mapping, leaving the earlier entry in the queue without one.
     */
    private static final IdentityHashMap<Runnable, DelayedAction> sact_to_dact = new IdentityHashMap<Runnable, DelayedAction>();
    private static long delayqueue_basetime = System.currentTimeMillis();
    private static long delayqueue_lasttime = delayqueue_basetime;
    private static final ArrayDeque<Runnable> act_queue = new ArrayDeque<Runnable>();
    /**
     * Largest forward jump, in milliseconds, beyond the worker's wait, counted as real elapsed time
     * between clock checks.
     */
    private static final int MAX_ELAPSED_TIME = 10000;
    /**
     * Time the worker last went to wait for a delayed action, in milliseconds, also counted as real
     * elapsed time (0 while it waits for none).
     */
    private static long delayqueue_sleep = 0;
    private static ServiceThread our_thread = null;
    
    private static Object lock = new Object();
    private static class ServiceThread extends Thread {
        ServiceThread() {
            super("RangerProcessor");
        }
        @Override
        public void run() {
            try {
                process();
            } finally {
                // A thread started by init after cleanup has returned is left in place.
                if (our_thread == this) our_thread = null;
            }
        }
    };
    private static Object start_end = new Object();
    
    public static void init() {
        if (our_thread != null) return; /* Skip if already initialized */
        our_thread = new ServiceThread();
        our_thread.setPriority(Thread.NORM_PRIORITY+2);
        synchronized(start_end) {
            our_thread.start();
            // Waits until process() signals it has started, so the thread is running before init
            // returns.
            try { start_end.wait(); } catch (InterruptedException ix) {}        
        }
    }
    public static void cleanup() {
        if (our_thread != null) {
            synchronized(start_end) {
                our_thread.interrupt();
                try { start_end.wait(); } catch (InterruptedException ix) {}        
            }
        }
        synchronized(lock) {
            act_queue.clear();
            delayqueue.clear();
            sact_to_dact.clear();
        }
    }
    private static void process() {
        synchronized(start_end) {
            start_end.notifyAll();
        }
        while (!our_thread.isInterrupted()) {
            Runnable r = null;
            synchronized(lock) {
                long sleep = -1;
                r = act_queue.pollFirst();
                if (r == null) {
                    long now = System.currentTimeMillis();
                    checkDelayQueueClock(now);
                    delayqueue_lasttime = now;
                    delayqueue_sleep = 0;
                    DelayedAction act = delayqueue.peek();
                    if (act != null) {
                        // Delay times are relative to base time, so the current relative time is
                        // now minus base.
                        if (act.delaytime > (now - delayqueue_basetime)) { /* Not time yet? */
                            sleep = act.delaytime - (now - delayqueue_basetime);
                        } else {
                            act = delayqueue.poll();
                            sact_to_dact.remove(act.action, act); /* Unless a later add of the same Runnable holds it */
                            r = act.action;
                        }
                    }
                }
                if (r == null) {
                    // Waits only if nothing ran, until the next delayed action is due or a notify
                    // arrives; wait(0) would mean forever, but sleep is always at least 1 here.
                    // An interrupt (cleanup) is kept set so the loop ends.
                    delayqueue_sleep = Math.max(sleep, 0);
                    try { if (sleep >= 0) lock.wait(sleep); else lock.wait(); } catch (InterruptedException ix) { Thread.currentThread().interrupt(); }
                }
            }
            if (r != null) {
                // Actions run outside the lock so they can queue more work; an exception is
                // printed and the loop continues.
                try { r.run(); } catch (Exception x) { System.out.println(x); x.printStackTrace(); }
            }        
        }
        synchronized(start_end) {
            our_thread = null;
            start_end.notifyAll();
        }
    }
    private static void checkDelayQueueClock(long now) { /* Check for clock adjustment */
        // A backward clock step moves the base back by the same amount, keeping pending delays the
        // same.
        if (now < delayqueue_lasttime) { /* If now is back before last call */
            delayqueue_basetime -= (delayqueue_lasttime - now);  /* Back base time by difference */
        }
        else if (now > (delayqueue_lasttime + delayqueue_sleep + MAX_ELAPSED_TIME)) { /* If now is in future relative to last */
            // A forward jump beyond the worker's wait plus 10000 ms counts as only that much elapsed
            // time; with no wait, a 60000 ms jump adds 50000 to the base.
            delayqueue_basetime += (now - delayqueue_lasttime - delayqueue_sleep - MAX_ELAPSED_TIME); /* Gain base time by difference */
        }
    }
    
    public static void addImmediateAction(Runnable act) {
        synchronized(lock) {
            act_queue.addLast(act);
            if (our_thread == null) init();
            lock.notify(); // Wake anyone waiting
        }
    }
    private static class RunNow implements Runnable {
        Runnable act;
        public void run() {
            try {
                act.run();
            } finally {
                synchronized(this) {
                    this.notify();
                }
            }
        }
    };
    public static void runActionNow(Runnable act) throws InterruptedException {
        RunNow r = new RunNow();
        r.act = act;
        // Holding r's monitor before queuing keeps the notify from coming before wait starts.
        synchronized(r) {
            addImmediateAction(r);
            r.wait();
        }
    }
    public static void addDelayedAction(Runnable act, long delay) {
        // Zero delay skips the delay queue and runs in FIFO order with other immediate actions.
        if (delay == 0) {
            addImmediateAction(act);
            return;
        }
        synchronized(lock) {
            long now = System.currentTimeMillis();
            checkDelayQueueClock(now);
            DelayedAction action = new DelayedAction();
            action.action = act;
            action.delaytime = (now - delayqueue_basetime) + delay;
            delayqueue_lasttime = now;
            delayqueue.add(action);
            sact_to_dact.put(act, action);
            // The worker needs waking only when the new action is now the earliest, which changes
            // its sleep time.
            if (delayqueue.peek() == action) {
                if (our_thread == null) init();
                lock.notify(); /* Wake up anyone waiting */
            }
        }
    }
    public static void removeDelayedAction(Runnable act) {
        synchronized(lock) {
            DelayedAction dact = sact_to_dact.remove(act);
            if (dact != null) {
            	delayqueue.remove(dact);
            }
        }
    }
}
