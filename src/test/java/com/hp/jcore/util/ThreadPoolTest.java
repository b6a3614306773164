/*
 * Tests ThreadPool with two helpers: Record appends its name to a shared synchronized list when
 * run, and Block holds a pool thread until it is released. waitFor polls until the expected work
 * is done and the pool is idle. The tests cover running work, date ordering and removal of queued
 * work, aborting work past its timeout, stopping busy and idle pools, and resizing. Each test ends
 * by stopping its pool with a wait.
 */
package com.hp.jcore.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ThreadPoolTest {
	/**
	 * Order of entries in m_done shows the order in which the pool ran the work.
	 */
	static class Record implements Runnable {
		private List m_done;
		private String m_name;

		Record(List done, String name) {
			m_done = done;
			m_name = name;
		}

		public void run() {
			m_done.add(m_name);
		}
	}

	/**
	 * m_started tells the test that a thread is busy, so work added after it queues; m_release
	 * lets it finish, and an interrupt also ends the wait.
	 */
	static class Block implements Runnable {
		CountDownLatch m_started = new CountDownLatch(1);
		CountDownLatch m_release = new CountDownLatch(1);

		public void run() {
			m_started.countDown();
			try {
				m_release.await();
			} catch (InterruptedException ie) {
			}
		}
	}

	/**
	 * Polls at most 50 times 100 ms and returns without failing, so the assertions after it catch
	 * a timeout.
	 */
	static void waitFor(ThreadPool pool, List list, int size) throws InterruptedException {
		for (int i = 0; i < 50 && (list.size() < size || !pool.isIdle()); i++)
			Thread.sleep(100);
	}

	@Test
	public void runsWork() throws Exception {
		ThreadPool pool = new ThreadPool("runsWork", 3, 3, 0);
		List done = Collections.synchronizedList(new ArrayList());
		pool.addWork(new Runnable[] { new Record(done, "a"), new Record(done, "b"), new Record(done, "c") });
		waitFor(pool, done, 3);
		assertEquals(3, done.size());
		pool.stop(2000);
	}

	@Test
	public void queuedWorkRunsInDateOrderAndCanBeRemoved() throws Exception {
		ThreadPool pool = new ThreadPool("dateOrder", 1, 1, 0);
		List done = Collections.synchronizedList(new ArrayList());
		Block block = new Block();
		pool.addWork(block);
		// The single thread is now busy, so the dated work below stays queued and can be ordered
		// and removed.
		block.m_started.await();
		Record removed = new Record(done, "removed");
		// Dates of 3000, 500, 1000 and 2000 past the epoch are all long due, so they run by date:
		// first, second, third, with removed, at 500, due ahead of them.
		pool.addWork(new Record(done, "third"), new Date(3000));
		pool.addWork(removed, new Date(500));
		pool.addWork(new Record(done, "first"), new Date(1000));
		pool.addWork(new Record(done, "second"), new Date(2000));
		assertTrue(pool.removeWork(removed));
		// Removing it again gives false, since it has already left the queue.
		assertFalse(pool.removeWork(removed));

		block.m_release.countDown();
		waitFor(pool, done, 3);
		assertEquals(Arrays.asList("first", "second", "third"), done);
		pool.stop(2000);
	}

	@Test
	public void abortableWorkPastItsTimeoutIsAbortedAndItsThreadReplaced() throws Exception {
		ThreadPool pool = new ThreadPool("abort", 1, 1, 0);
		final CountDownLatch aborted = new CountDownLatch(1);
		// run never returns and ignores interrupts, so only abort, after the 200 timeout, ends
		// this work, and its thread is replaced for "next".
		pool.addWork(new Abortable() {
			public void run() {
				while (true) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException ie) {
					}
				}
			}

			public void abort() {
				aborted.countDown();
			}
		}, 200);
		List done = Collections.synchronizedList(new ArrayList());
		pool.addWork(new Record(done, "next"));

		assertTrue(aborted.await(5, TimeUnit.SECONDS));
		waitFor(pool, done, 1);
		assertEquals(Arrays.asList("next"), done);
		pool.stop(2000);
	}

	@Test
	public void stopEndsIdleThreadsWithinTheWait() throws Exception {
		ThreadPool pool = new ThreadPool("stop", 3, 3, 0);
		// Waits for all three threads to be available before stopping.
		for (int i = 0; i < 20 && pool.getAvailableThreadCount() < 3; i++)
			Thread.sleep(100);
		assertEquals(3, pool.getThreadCount());
		// idle threads take their kill pills and end within the wait given
		long start = System.currentTimeMillis();
		pool.stop(3000);
		// Taking less than the 3000 wait shows the idle threads ended on their own.
		assertTrue(System.currentTimeMillis() - start < 3000);
		assertEquals(0, pool.getThreadCount());

		// a busy thread takes its pill once its work is done; the pill starts no new thread
		ThreadPool busy = new ThreadPool("busy", 1, 1, 0);
		final Block block = new Block();
		busy.addWork(block);
		block.m_started.await();
		// Releases the block 500 in, while stop is already waiting.
		new Thread() {
			public void run() {
				try {
					Thread.sleep(500);
				} catch (InterruptedException ie) {
				}
				block.m_release.countDown();
			}
		}.start();
		start = System.currentTimeMillis();
		busy.stop(3000);
		assertTrue(System.currentTimeMillis() - start < 3000);
		assertEquals(0, busy.getThreadCount());
	}

	@Test
	public void setMinAndSetMaxWithinTheThreadCountLeaveItAlone() throws Exception {
		// Starts with 4 threads; setMin 1 and 2 and setMax 5 each leave 4 inside the limits, so
		// the count stays 4 after 300.
		ThreadPool pool = new ThreadPool("resize", 4, 6, 0);
		for (int i = 0; i < 20 && pool.getAvailableThreadCount() < 4; i++)
			Thread.sleep(100);
		pool.setMin(1);
		pool.setMin(2);
		pool.setMax(5);
		Thread.sleep(300);
		assertEquals(4, pool.getThreadCount());
		pool.stop(2000);
	}
}
