package com.hp.jcore.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

public class ThreadPoolMetricsManagerTest {
	@Test
	public void writesAHeaderThenARowAPool() throws Exception {
		// the metrics manager reads its files below the working directory when ThreadPool loads
		File dir = Files.createTempDirectory("metrics").toFile();
		new File(dir, "config").mkdir();
		new File(dir, "logs").mkdir();
		Files.writeString(new File(dir, "config/ThreadPoolRecorder.prp").toPath(), "MetricRecordInterval=100\n");
		System.setProperty("user.dir", dir.getPath());

		ThreadPool one = new ThreadPool("one");
		ThreadPool two = new ThreadPool("two");
		Thread.sleep(350);
		// a second manager shares the log and its timer: the rows written so far stay
		File log = new File(dir, "logs/TheadPoolQueueLog.csv");
		int written = Files.readAllLines(log.toPath()).size();
		new ThreadPoolMetricsManager().addThreadpoolToList(two);
		assertTrue(Files.readAllLines(log.toPath()).size() >= written);
		one.stop(2000);
		two.stop(2000);

		List lines = Files.readAllLines(log.toPath());
		assertEquals("Time,Name,Size,AverageTime,BusyThreads,ThreadCount", lines.get(0));
		assertTrue(lines.size() >= 3);
		assertTrue(((String) lines.get(1)).matches("[-0-9:]+,one,0,0,0,1"));
		assertTrue(((String) lines.get(2)).matches("[-0-9:]+,two,0,0,0,1"));
	}
}
