/*
 * Exercises the RangerProcessor action queue. Immediate actions run in the order added and have
 * all run by the time runActionNow returns its own. Delayed actions fire no earlier than their
 * delay and can be removed before they fire. cleanup can be called from another thread, and the
 * processor accepts work again after it.
 */
package com.telrelia.ranger;

import static org.junit.Assert.*;

import java.util.List;
import java.util.concurrent.*;

import org.junit.Test;

public class RangerProcessorTest {
	@Test
	public void actionsRunInOrderDelayedAndCancelled() throws Exception {
		// A CopyOnWriteArrayList, because the actions may run on another thread while this thread
		// reads the list.
		final List<String> ran = new CopyOnWriteArrayList<String>();
		final CountDownLatch delayed = new CountDownLatch(1);
		Runnable cancelled = new Runnable() { public void run() { ran.add("cancelled"); } };
		long start = System.currentTimeMillis();
		RangerProcessor.addDelayedAction(new Runnable() { public void run() { ran.add("delayed"); delayed.countDown(); } }, 300);
		RangerProcessor.addDelayedAction(cancelled, 200);
		// Removed well before its 200 ms delay; the sleep after the delayed action waits past that
		// point before the list is checked.
		RangerProcessor.removeDelayedAction(cancelled);
		for (int i = 0; i < 5; i++) {
			final int n = i;
			RangerProcessor.addImmediateAction(new Runnable() { public void run() { ran.add("i" + n); } });
		}
		RangerProcessor.runActionNow(new Runnable() { public void run() { ran.add("now"); } });
		// The list must equal exactly these six entries, so neither delayed action may have run
		// yet.
		assertEquals(List.of("i0", "i1", "i2", "i3", "i4", "now"), ran);
		assertTrue(delayed.await(5, TimeUnit.SECONDS));
		assertTrue(System.currentTimeMillis() - start >= 300);
		Thread.sleep(100);
		assertFalse(ran.contains("cancelled"));

		ExecutorService ex = Executors.newSingleThreadExecutor();
		// cleanup runs on a separate thread with a 5 s limit, so a cleanup that blocks fails the
		// test instead of hanging it.
		Future<?> f = ex.submit(new Runnable() { public void run() { RangerProcessor.cleanup(); } });
		f.get(5, TimeUnit.SECONDS);
		ex.shutdown();
	}

	@Test
	public void delayOverTenSecondsIsNotTakenForClockJump() throws Exception {
		final CountDownLatch fired = new CountDownLatch(1);
		long start = System.currentTimeMillis();
		// An 11 s delay must fire within 11.5 s of start.
		RangerProcessor.addDelayedAction(new Runnable() { public void run() { fired.countDown(); } }, 11000);
		assertTrue(fired.await(20, TimeUnit.SECONDS));
		assertTrue(System.currentTimeMillis() - start < 11500);
	}

	@Test
	public void processorRestartsAfterCleanup() throws Exception {
		// Runs 500 rounds of run, cleanup, then a 1 ms delayed action; each round needs the
		// processor to start again after cleanup within 2 s.
		for (int i = 0; i < 500; i++) {
			RangerProcessor.runActionNow(new Runnable() { public void run() { } });
			RangerProcessor.cleanup();
			final CountDownLatch fired = new CountDownLatch(1);
			RangerProcessor.addDelayedAction(new Runnable() { public void run() { fired.countDown(); } }, 1);
			assertTrue("restart " + i, fired.await(2, TimeUnit.SECONDS));
		}
	}
}
