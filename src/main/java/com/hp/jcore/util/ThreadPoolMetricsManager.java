package com.hp.jcore.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.Iterator;

/**
 * {@link com.hp.jcore.util.ThreadPool ThreadPool} metric manager class.
 * It is very important to understand that how this
 * class works. Any class that wants to record data into csv file has
 * to first get an instance of this class.
 *
 * This class intenally uses {@link com.hp.jcore.util.MultiTimer MultiTimer} functionality
 * to record data in intervals so that the data would be useful
 * enough.
 */
public class ThreadPoolMetricsManager implements TimerListener {
   /**
    * A Threadpool list
    */
   private static ArrayList listOThreadPools = new ArrayList();

   /**
    * Amount of time between each recording.
    * This time will be set by an external properties file
    * if existing in ..config/ThreadPoolRecorder.prp If
    * the file does not exist or the key in the file does not
    * exist we don perform any recording
    */
   private static int METRIC_RECORD_TIME = 0;

   /**
    * Timer used for recording metrics on intervals, one for all instances
    * @see #METRIC_RECORD_TIME
    */
   private static MultiTimer metricWriterTimer;

   /**
    * Name of the output log file any name can be passed in here
    * we don take care of extension.
    */
   private static final String fileName = "TheadPoolQueueLog.csv";
   /**
    * Bean property file to determine recording.
    */
   private static final String runMetricRecorderFile = "ThreadPoolRecorder.prp";
   /**
    * Current working directory of the process.
    */
   private static final String filePath = System.getProperty("user.dir");
   /**
    * The file used to determine whether we allow recording or not.
    */
   private static final File runRecorderFile = new File(filePath + File.separator + "config" + File.separator + runMetricRecorderFile);
   /**
    * Log file or csv file where data should be written on intervals.
    * This file is created in the [working directory]/logs folder
    */
   private static final File logFile = new File(filePath + File.separator + "logs" +
                                       File.separator + fileName);
   private static final String formatString = "yyyy-MM-dd-HH:mm:ss";
   /**
    * Date format used for the time column
    */
   private static final SimpleDateFormat sdf = new SimpleDateFormat(formatString);
   private static final String commaSep = ",";

   private static BufferedWriter bw;
   private static boolean propFileRead = false;

   public ThreadPoolMetricsManager() {
      super();
      //We dont do anything since we want to start timers whenever
      //add is called.
   }

   /**
    * Add a {@link com.hp.jcore.util.ThreadPool ThreadPool} to the
    * recording list. This is an intemediate list for the
    * MetricsManager to know which Threadpools should it collect
    * data from
    *
    * @param tp the thread pool to record
    */
   public void addThreadpoolToList(ThreadPool tp) {
      // The list, the writer and the timer are shared by all instances, so all of them use
      // one lock.
      synchronized (ThreadPoolMetricsManager.class) {
         // The property file is read only on the first add to any instance.
         if (propFileRead == false) {
            checkForRecordingInterval();
            propFileRead = true;
         }
         // Zero, negative or unreadable intervals record nothing, and the pool is not listed.
         if (METRIC_RECORD_TIME > 0) {
            // Duplicates are kept. A pool added twice gets two rows per tick and needs two removals.
            listOThreadPools.add(tp);
            // The timer may have been stopped when the last pool was removed, so a new one is
            // started.
            if (metricWriterTimer.isStopped()) {
               metricWriterTimer = new MultiTimer(METRIC_RECORD_TIME, this);
            }
         }
      }
   }

   private void checkForRecordingInterval() {

      try {
         if (runRecorderFile.exists()) {
            BufferedReader br = new BufferedReader(new FileReader(runRecorderFile));
            String line = null;
            while ((line = br.readLine()) != null) {
               if (line.startsWith("MetricRecordInterval")) {
                  // The value is everything after the first '='. Integer.valueOf does not trim, so
                  // spaces around it fail the parse and disable recording. A later matching line
                  // overrides an earlier one.
                  String interval = line.substring(line.indexOf("=")+1);
                  try {
                     METRIC_RECORD_TIME = Integer.valueOf(interval).intValue();
                  }
                  catch (NumberFormatException nfe) {
                     nfe.printStackTrace();
                     METRIC_RECORD_TIME = -1;
                  }
               }
            }
            br.close();
            if (METRIC_RECORD_TIME > 0) {
               //now create the metricwriter Timer
               metricWriterTimer = new MultiTimer(METRIC_RECORD_TIME, this);
               /*
                * We want to add an header to the log file.
                */
               try {
                  // FileWriter without append truncates the log, so every read of the property
                  // file starts a new log holding only the header.
                  bw = new BufferedWriter(new FileWriter(logFile));
                  String header = "Time,Name,Size,AverageTime,BusyThreads,ThreadCount";
                  bw.write(header);
                  bw.newLine();
                  bw.flush();
                  bw.close();
                  // Nulling the writer makes the first tick reopen the file in append mode below
                  // the header.
                  bw = null;
               }
               catch (Exception e) {
                  e.printStackTrace();
               }
            }
         }
         else {
            METRIC_RECORD_TIME = -1;
         }
      }
      catch (Exception e) {
         e.printStackTrace();
         METRIC_RECORD_TIME = -1;
      }

   }

   /**
    * Called back on regular intervals.
    *
    * @param evt the timer event
    */
   public void timerFired(EventObject evt) {
      synchronized (ThreadPoolMetricsManager.class) {
         try {
            // The writer is opened lazily and in append mode, after the header write or after a
            // removal closed it.
            if (bw == null) { bw = new BufferedWriter(new FileWriter(logFile,true)); }
            Iterator tpIterator = listOThreadPools.iterator();
            // One timestamp, at second resolution, is shared by every row written in one tick.
            String outTime = sdf.format(new Date(System.currentTimeMillis()));
            StringBuffer sb = new StringBuffer();
            while (tpIterator.hasNext()) {
               ThreadPool next = (ThreadPool) tpIterator.next();
               sb.append(outTime).append(commaSep);
               sb.append(next.getName()).append(commaSep);
               sb.append(next.getWorkQueueSize()).append(commaSep);
               sb.append(next.averageTime()).append(commaSep);
               sb.append(next.getBusyThreadCount()).append(commaSep);
               // There is no trailing comma, so each row has the same six columns as the header.
               sb.append(next.getThreadCount());
               bw.write(sb.toString());
               bw.newLine();
               sb.delete(0,sb.length());
            }
            // A single flush per tick pushes all rows to disk while the writer stays open.
            bw.flush();
         }
         catch (Exception e) {
            e.printStackTrace();
         }
      }
   }

   /**
    * Removes a ThreadPool from the list of Threadpools.
    * If the list is empty all underlying streams are closed
    *
    * @param tp the thread pool to stop recording
    */
   public void removeThreadPoolFromList(ThreadPool tp) {
      synchronized (ThreadPoolMetricsManager.class) {
         // A pool that is not in the list is ignored.
         if (listOThreadPools.contains(tp)) {
            listOThreadPools.remove(tp);
            if (listOThreadPools.size() == 0) {
               try {
                  metricWriterTimer.stop();
                  bw.close();
                  bw = null;
               }
               catch (Exception e) {
                  e.printStackTrace();
               }
            }
         }
      }
   }

}
