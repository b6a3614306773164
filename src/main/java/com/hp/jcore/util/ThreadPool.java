package com.hp.jcore.util;

import com.hp.jcore.logger.Tracer;

import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 *This class will create and manage a group of threads in a ThreadGroup
 *
 *<p>To use this class construct it with the name you want to
 *   call it, the number of sub-threads you wish, then call
 *   addWork( Runnable r ) with Runnables to execute upon.
 *</p>
 *<p>Work added as Abortable with a timeout is aborted and its
 *   thread stopped once the timeout has expired.
 *</p>
 */
public class ThreadPool implements TimerListener
{
    /**
    *Make a thread pool that will only need to increase to 1 thread,
    * will recycle after 5 threads, and has an idle time before
       expiration of 10 seconds
    *@param name this will be assigned to the threads, the more useful
       it is the easier it will be to trace your logs, it is recomended
       that you passin the classname of the object that is using this
       threadpool
    */
    public ThreadPool( String name )
    {
        // Defaults are min 1, max 5 and an idle lifetime of 10000 ms.
        this( name, 1, 5, 10000 );

        autoMode = false;
    }

    /**
    *Make a thread pool that will only need to increase to 1 thread and will recycle
    * after 5 threads
    *@param name this will be assigned to the threads, the more useful it is the easier
    * it will be to trace your logs, it is recomended that you passin the classname of
    * the object that is using this threadpool
    *@param dieTime the amount of idle time before a thread will be recycled and finished
    */
    public ThreadPool( String name, long dieTime )
    {
        this( name, 1, 5, dieTime );

        autoMode = false;
    }

    /**
    *make a thread pool that will manage min to max threads, if a
       thread has been idle for 'lifetime' milliseconds it will be cycled.  If
       the thread is busy when the lifetime has expired then it won't be
       cycled.  If the idle time is zero then a thread will never be
       cycled.
    *@param name this will be assigned to the threads, the more useful
       it is the easier it will be to trace your logs, it is recomended
       that you passin the classname of the object that is using this
       threadpool
    *@param min the minimum # of threads to have in the pool
    *@param max the maximum # of threads to have in the pool
    *@param lifetime the amount of idle time before a thread will be
       recycled and finished
    */
    public ThreadPool( String name, int min, int max, long lifetime )
    {
        this.name = name;
        this.min = min;
        this.max = max;
        this.lifetime = lifetime;

    	// This timer calls timerFired every 1000 ms, which kills timed-out work and hands out
    	// queued work.
    	TimeoutTimer = new MultiTimer(1000 /* every second */, this, "JCore.frameworkTimer");

        // Starts min worker threads at once.
        adjustPoolThreadCount( min );

        tg = Thread.currentThread().getThreadGroup();

        // The metrics manager is static and shared by all pools; stop removes this pool from it
        // again.
        tpmm.addThreadpoolToList(this);
    }

    /**
    *Add some work for a thread to handle.  This work should be open
       to being stopped by ThreadPool.stop( ).  If this child thread does not die
       within 5 seconds then the thread will be force stopped with t.stop() (see Thread)
    *@param r the runnable thread work to do
    *@param timeout maximum time allowed before the abort method is called
    */
    public synchronized void addWork( Abortable r, long timeout )
    {
        addWork( r, timeout, new Date( System.currentTimeMillis() ) );
    }

    /**
    *Add some work for a thread to handle
    *@param r the runnable thread work to do
    */
    public synchronized void addWork( Runnable r )
    {
        addWork( r, 0, new Date( System.currentTimeMillis() ) );
    }

    /**
    *Add some work for a thread to handle
    *@param r the runnable thread work to do
    */
    public synchronized void addWork( Runnable[] r )
    {
        addWork( r, 0, new Date( System.currentTimeMillis() ) );
    }

    /**
    *Add some work for a thread to handle.  This work should be open
       to being stopped by ThreadPool.stop( ).  If this child thread does not die
       within 5 seconds then the thread will be force stopped with t.stop() (see Thread)
    *@param r the runnable thread work to do
    *@param timeout maximum time allowed before the abort method is called
    */
    public synchronized void addWork( Abortable[] r, long timeout )
    {
        addWork( r, timeout, new Date( System.currentTimeMillis() ) );
    }


    /**
    *Add some work for a thread to handle
    *@param r the runnable object to invoke the run on
    *@param d the date used to order this work in the queue; earlier
       dates are handed out first
    */
    public synchronized void addWork( Runnable r, Date d )
    {
        if ( !done )
        {
            //here is where we find a momement of workQueue to store this runnable
            d = getUnusedDate( d );
            // The queue is a TreeMap keyed by Date, so the earliest key is handed out first.
            // getUnusedDate bumps a taken key by 1 ms, so two items added in the same millisecond
            // T go in at T and T+1 and keep their order.
            Object alreadyExists = workQueue.put( d, r );

            if ( alreadyExists != null )
            {
                System.err.println( Thread.currentThread().getName() +
                                    " ERROR!!! public addWork(2) just overwrote a worker " +
                                    "for [key=" + d + "] [oldWorker=" +
                                    alreadyExists.toString() + "] [newWorker=" + r + "]" );
            }

            // Hand the head item to an idle thread before deciding whether the pool must grow.
            checkAndHandout( );

            //here lets take care of workQueue.size( ) > availableThreads.size( )
            while ( getWorkQueueSize( ) > getAvailableThreadCount( ) && threadCount < max )
            {
                // This public overload keeps adding threads until idle threads cover the queue or
                // max is reached.
                addPoolThread( );
            }
        }
    }

    /**
    *Add some work for a thread to handle
    *@param r the runnable object to invoke the run on
    *@param timeout maximum time allowed before the abort method is called
    *@param d the date used to order this work in the queue; earlier
       dates are handed out first
    */
    private synchronized void addWork( Runnable r, long timeout, Date d )
    {
        if ( !done )
        {
            // A timeout of 0 means no deadline, so nothing is recorded. Timeouts are keyed by the
            // work object itself, so the same object queued twice shares one entry.
            if ( timeout != 0 )
            {
                synchronized ( timeoutValues )
                {
                    timeoutValues.put( r, new Long( timeout ) );
                }
            }

            //here is where we find a momement of workQueue to store this runnable
            d = getUnusedDate( d );
            Object alreadyExists = workQueue.put( d, r );

            if ( alreadyExists != null )
            {
                System.err.println( Thread.currentThread().getName() +
                                    " ERROR!!! private addWork(3) just overwrote a worker for " +
                                    "[key=" + d + "] [oldWorker=" + alreadyExists.toString() +
                                    "] [newWorker=" + r + "]" );
            }

            checkAndHandout( );

            //here lets take care of workQueue.size( ) > availableThreads.size( )
            if ( !( r instanceof KillPill ) && getWorkQueueSize( ) > getAvailableThreadCount( ) && threadCount < max )
            {
                // The private overloads add at most one thread per queued item. A KillPill waits
                // for a thread that is already there.
                addPoolThread( );
            }
        }
    }

    /**
    *Add some work for a thread to handle
    *@param r the runnable objects to invoke the run on
    *@param timeout maximum time allowed before the abort method is called
    *@param d the date used to order this work in the queue; earlier
       dates are handed out first
    */
    private synchronized void addWork( Runnable[] r, long timeout, Date d )
    {
        // Every item starts from the same date d; getUnusedDate spaces them 1 ms apart, so array
        // order is kept.
        for ( int x = 0; x < r.length; x++ )
        {
            addWork( r[ x ], timeout, d );
        }
    }

    /**
    *Clear all work waiting from the workQueue
    */
    public synchronized void purgeWorkQueue( )
    {
        synchronized ( workQueue )
        {
            workQueue.clear( );
        }
    }

    /**
    *Find an unused date object for this workQueue
    * @param d the date which is already used
    * @return a new and unique date object
    */
    private synchronized Date getUnusedDate( Date d )
    {
        //basically add one ms to the date until it's not in the workQueue
        while ( workQueue.containsKey( d ) )
        {
            d = new Date( d.getTime( ) + 1 );
        }

        return d;
    }

    /**
    * Remove the given work object from the list of work
    * objects waiting to be executed by this pool
    *@param r the runnable object to remove
    */
    public synchronized boolean removeWork( Runnable r )
    {
        // Only queued work can be removed, not work already running. Matching is by identity, and
        // only the first match is removed.
        Collection c = workQueue.values( );
        Iterator i = c.iterator( );

        while ( i.hasNext( ) )
        {
            Object o = i.next( );

            if ( o instanceof Runnable )
            {
                Runnable rt = ( Runnable ) o;
                if ( rt == r )
                {
                    i.remove( );
                    return true;
                }
            }
        }

        return false;
    }

    /**
    * Remove the given work object from the list of work
    * objects waiting to be executed by this pool
    *@param a the Abortable object to remove
    */
    public synchronized boolean removeWork( Abortable a )
    {
        Collection c = workQueue.values( );
        Iterator i = c.iterator( );

        while ( i.hasNext( ) )
        {
            Object o = i.next( );

            if ( o instanceof Abortable &&
                    a == o )
            {
                i.remove( );
                return true;
            }
        }

        return false;
    }

    /**
    * Get string representations of the work that is currently being executed
    */
    public String[ ] currentWork( )
    {
        int x = 0;
        synchronized ( busyThreads )
        {
            String[ ] rtn = new String[ busyThreads.size( ) ];
            Iterator i = busyThreads.iterator( );

            while ( i.hasNext( ) )
            {
                PoolThread pt = ( PoolThread ) i.next( );
                // A busy thread that has just finished its work holds none.
                rtn[ x++ ] = String.valueOf( pt.nextWork );
            }

            return rtn;
        }
    }

    /**
    *Set whether new worker threads are daemon threads
    *@param t if true then make subthreads daemon threads
    */
    public void setDaemon( boolean t )
    {
        // Read only when a PoolThread is constructed, so it affects only threads created after
        // this call.
        UseDaemon = t;
    }
    /**
    *Sets the Tracer; the level is ignored
    */
    public void setTracer( Tracer tr, int level )
    {
        this.tr = tr;
    }

    /**
    *Notify the caller if the pools has any work to do
    *@return true if empty queues, otherwise false
    */
    public synchronized boolean isIdle( )
    {
        return ( workQueue.size( ) == 0 && busyThreads.size( ) == 0 );
    }
    /**
    *Retrieve the number of current threads that are not doing anything
    */
    public int getAvailableThreadCount( )
    {
        return availableThreads.size( );
    }
    /**
    *Retrieve the number of Runnable work objects waiting to be
       executed by the next available thread
    */
    public int getWorkQueueSize( )
    {
        return workQueue.size( );
    }
    /**
    *Retrieve the list of threads that are currently doing something
    */
    public List getBusyThreads( )
    {
        // This is the live synchronized list, so the caller sees later changes to it.
        return busyThreads;
    }
    /**
    *Retrieve the number of threads that are currently doing something
    */
    public int getBusyThreadCount( )
    {
        return busyThreads.size( );
    }
    /**
    *returns this threadpool's name
    */
    public String getName( )
    {
        return name;
    }

    /**
    *Retrieve the current number of running threads
    */
    public int getThreadCount( )
    {
        return threads.size( );
    }
    /**
    *Set the minimum number of threads allowed
    *@param min the new minimum number of threads allowed
    */
    public void setMin( int min )
    {
        if ( !done )
        {
            // Raising min above the thread count starts threads at once. Lowering min stops none;
            // extra threads exit later, once they have been idle for their lifetime.
            if ( this.min < min && threadCount < min )
            {
                adjustPoolThreadCount( min );
            }
            this.min = min;
        }
    }
    /**
    *Set the maximum number of threads allowed
    *@param max the new maximum number of threads allowed
    */
    public void setMax( int max )
    {
        if ( !done )
        {
            // Lowering max below the thread count shrinks the pool at once through kill pills.
            // Raising max only lets later work grow the pool.
            if ( this.max > max && threadCount > max )
            {
                adjustPoolThreadCount( max );
            }
            this.max = max;
        }
    }

    /**
    *Tell the threadpool to shutdown without a timeout value
    */
    public void stop( )
    {
        stop( 0 );
    }

    /*
    * Terminate this ThreadPool
    *@param wait The amount of time in ms to wait for the worker threads to end their tasks
    */
    public void stop( long wait )
    {
        // The timer is stopped first so checkAndKill no longer runs during shutdown.
        TimeoutTimer.stop();

        long delta = 0;
        long start = System.currentTimeMillis( );
        // Queues one KillPill per thread. The pills sort behind work already queued, so each
        // thread exits only after it reaches a pill.
        adjustPoolThreadCount( 0 );
        done = true;
        try
        {
            // Polls once a second. With wait 0 the loop never runs and the forced shutdown starts
            // at once. With wait 2500 it checks at about 1, 2 and 3 seconds.
            while ( threads.size( ) != 0 && delta < wait )
            {
                Thread.sleep( 1000 );
                delta = System.currentTimeMillis( ) - start;
                status( );
            }
        }
        catch ( InterruptedException ie )
        {
            ie.printStackTrace( );
        }
        if ( threads.size( ) > 0 )
        {
            trace( 1, threads.size( ) +
                   " Threads did not shut down correctly within: " + wait + "ms" );
            trace( 1, "Attempting to interrupt them" );

            synchronized ( threads )
            {
                Iterator i = threads.iterator( );
                while ( i.hasNext( ) )
                {
                    PoolThread pt = ( PoolThread ) i.next( );

                    // Abortable work is asked to abort on this calling thread; any other thread is
                    // interrupted.
                    if ( pt.nextWork instanceof Abortable )
                    {
                        try
                        {
                            ( ( Abortable ) pt.nextWork ).abort( );
                        }
                        catch ( java.lang.ThreadDeath td )
                        {
                            // ThreadDeath and VM errors are rethrown. Any other failure is logged
                            // so that one failing abort does not skip the remaining threads.
                            throw td;
                        }
                        catch ( java.lang.VirtualMachineError vme )
                        {
                            throw vme;
                        }
                        catch ( Error err )
                        {
                            trace( 1, "While stopping ThreadPool got an error: " + err.getMessage( ) );
                            System.err.println( "While stopping ThreadPool got this: " );
                            err.printStackTrace( );
                        }
                        catch ( Exception e )
                        {
                            trace( 1, "While stopping ThreadPool got an exception: " + e.getMessage( ) );
                            System.err.println( "While stopping ThreadPool got this: " );
                            e.printStackTrace( );
                        }
                    }
                    else
                        pt.t.interrupt( );
                }
            }

            try
            {
                // A 5 second grace period after abort or interrupt, before the threads are
                // stopped.
                Thread.sleep( 5000 );
            }
            catch ( InterruptedException ie )
            {
                ie.printStackTrace( );
            }


            trace( 1, threads.size( ) + " Threads did not respond to being interrupted" );
            trace( 1, "Will now stop each of these threads" );

            synchronized ( threads )
            {
                Iterator i = threads.iterator( );
                while ( i.hasNext( ) )
                {
                    PoolThread pt = ( PoolThread ) i.next( );

                    // Marked as accounted for, so the worker's ThreadDeath handler does not start
                    // a replacement during shutdown.
                    pt.setDeathAccountedFor( true );
                    pt.t.stop( );
                }
            }

            try
            {
                Thread.sleep( 1000 );
            }
            catch ( InterruptedException ie )
            {
                ie.printStackTrace( );
            }
        }

        if ( threads.size( ) == 0 )
        {
            trace( 1, name + " Has shut down in a nice fashion:" );
        }
        else if ( threads.size( ) < 0 )
        {
            trace( 0, name + " Extra threads died..?" );
        }
        else if ( threads.size( ) > 0 )
        {
            trace( 0, name + " Not everyone is dead...possible threadleak!" );
        }

        tpmm.removeThreadPoolFromList( this );
    }

    private synchronized void adjustPoolThreadCount( int newCount )
    {
        if ( newCount == threadCount )
        {
            return ;
        }
        int delta = 0;
        if ( newCount < threadCount )
        {
            delta = threadCount - newCount;
            for ( int x = 0; x < delta; x++ )
            {
                // Removal goes through KillPill work. threadCount drops at once, but the thread
                // ends only when it picks up the pill.
                removePoolThread( );
            }
        }
        else if ( newCount > threadCount )
        {
            delta = newCount - threadCount;
            for ( int x = 0; x < delta; x++ )
            {
                addPoolThread( );
            }
        }
    }
    private void trace( int level, String message )
    {
        if ( tr != null )
        {
            tr.trace( level, message );
        }
    }
    private synchronized void checkAndHandout( )
    {
        // Hands out at most one item per call. makeThreadAvailable calls this again each time a
        // thread frees up.
        if ( availableThreads.size( ) == 0 )
        {
            return ;
        }
        synchronized ( workQueue )
        {
            int size = workQueue.size( );

            if ( size == 0 )
            {
                return ;
            }

            //give the first of these to the first of these.
            PoolThread pt = ( PoolThread ) availableThreads.remove( 0 );

            //get the first work item
            Date d = ( Date ) workQueue.firstKey( );
            //remove it...
            Runnable work = ( Runnable ) workQueue.remove( d );

            // If the thread became busy in the meantime, the item is queued again under its old
            // date. getUnusedDate moves it only if that key has been taken since.
            if ( pt.isBusy( ) == false )
            {
                //give it
                pt.giveWork( work );
            }
            else
            {
                //it's busy, put work back
                addWork( work, d );
            }
        }
    }
    private void addPoolThread( )
    {
        // threadCount rises before the new thread adds itself to threads, so the two counts can
        // differ for a short time.
        threadCount++;
        new PoolThread( name, lifetime, this );
        checkAndHandout( );
        status( );
    }
    private synchronized void removePoolThread( )
    {
        threadCount--;
        // The pill is queued like normal work, so it is handled only after work queued before it.
        addWork( new KillPill( ) );
        checkAndHandout( );
        status( );
    }
    private synchronized void makeThreadAvailable( PoolThread pt )
    {
        busyThreads.remove( pt );
        // Freed threads go to the front and handout takes index 0. The most recently freed thread
        // is reused first, and the others can idle out.
        availableThreads.add( 0, pt );
        status( );
        checkAndHandout( );
    }
    private synchronized void makeThreadBusy( PoolThread pt )
    {
        availableThreads.remove( pt );
        busyThreads.add( pt );
        status( );
    }
    private synchronized void status( )
    {
    }

    private void workFinished( long time )
    {
        // This tuning runs only when autoMode is set.
        if ( autoMode )
        {
            synchronized ( lock )
            {
                TotalTimes += time;
                HowMany++;

                // Every sampleRate * 50 = 500 completions the search for the best thread count
                // starts again.
                if ( ( HowMany % ( sampleRate * 50 ) ) == 0 )
                {
                    //go for full search!
                    optimalFound = false;
                    incDec = 0;
                }

                if ( ( HowMany % sampleRate ) == 0 )
                {
                    long average = TotalTimes / HowMany;

                    // oldAverage starts at Long.MAX_VALUE, so the first sample gives 0 and counts
                    // as an improvement. Otherwise an old average of 100 ms and a new one of 125
                    // ms give 125, which is over 120 and counts as a slowdown.
                    long percentChange = ( 100 * average ) / oldAverage;
                    if ( percentChange > 120 )
                    {
                        incDec--;
                    }
                    else
                    {
                        incDec++;
                    }

                    if ( incDec < -2 )
                    {
                        // After more than two net slowdowns the pool is halved and growth stops
                        // until the next full search; for example, 8 threads become 4.
                        adjustPoolThreadCount( threadCount / 2 );
                        optimalFound = true;
                    }

                    if ( !optimalFound )
                    {
                        // While still searching, the pool grows by half at each sample; for
                        // example, 4 threads become 6.
                        adjustPoolThreadCount( ( int ) ( threadCount * 1.5 ) );
                    }
                    oldAverage = average;
                    TotalTimes = 0;
                    HowMany = 0;
                }
            }
        }
    }

    private Date aboutToWork( PoolThread pt, Date d )
    {
        synchronized ( workingThreads )
        {
            //here is where we find a momement of workingThreads to store this runnable
            while ( workingThreads.containsKey( d ) )
            {
                // Deadlines are map keys, so an equal deadline is bumped 1 ms until it is unique.
                // Callers must keep the returned date to remove the entry later.
                d = new Date( d.getTime( ) + 1 );
            }

            workingThreads.put( d, pt );
        }

        return d;
    }

    private void finishedWork( Date timeToKill )
    {
        synchronized ( workingThreads )
        {
            // Needs the exact key returned by aboutToWork, not the deadline first computed.
            workingThreads.remove( timeToKill );
        }
    }

    private void checkAndKill( )
    {
        //here lets take care of workQueue.size( ) > availableThreads.size( )
        synchronized ( this )
        {
            if ( getWorkQueueSize( ) > getAvailableThreadCount( ) && threadCount < max )
            {
                addPoolThread( );
            }
        }

        PoolThread pt = null;

        synchronized ( workingThreads )
        {
            Date timeToDie = null;

            try
            {
                // workingThreads is ordered by deadline. An empty map ends the check, and the loop
                // below stops at the first deadline not yet passed.
                timeToDie = ( Date ) workingThreads.firstKey( );
            }
            catch ( NoSuchElementException nsee )
            {
                timeToDie = null;
                return ;
            }

            while ( timeToDie.getTime( ) < System.currentTimeMillis( ) )
            {
                pt = ( PoolThread ) workingThreads.remove( timeToDie );
                busyThreads.remove( pt );
                if ( pt.nextWork instanceof Abortable )
                {
                    Abortable a = ( Abortable ) pt.nextWork;

                    /*
                    * Use an AbortExecutor for possible "friendly" termination.
                    * abort() runs on its own thread so a hung abort cannot block the timer.
                    */
                    AbortExecutor ae = new AbortExecutor( a );
                    // abort runs on its own thread; after waiting up to 5 seconds, the executor
                    // thread is stopped if abort has not finished.
                    boolean bFinished = ae.join( 5000 );
                    if ( bFinished == false )
                        ae.stop( );

                }

                // Marked as accounted for and counted down here, so the ThreadDeath handler in the
                // worker does not count it down again or start a replacement.
                pt.setDeathAccountedFor( true );
                pt.getThread( ).stop( );

                synchronized ( this )
                {
                    threadCount--;

                    //here lets take care of workQueue.size( ) > availableThreads.size( )
                    if ( getWorkQueueSize( ) > getAvailableThreadCount( ) && threadCount < max )
                    {
                        addPoolThread( );
                    }
                }

                //run the GC...
                System.gc( );

                //get the next item to die
                try
                {
                    timeToDie = ( Date ) workingThreads.firstKey( );
                }
                catch ( NoSuchElementException nsee )
                {
                    timeToDie = null;
                    return ;
                }
            }
        }
    }

    public void createReplacementForDeadThread( )
    {
        synchronized ( this )
        {
            // Called from a worker that was stopped without being accounted for. It drops the
            // count and starts a replacement if queued work needs one.
            threadCount--;

            //here lets take care of workQueue.size( ) > availableThreads.size( )
            if ( getWorkQueueSize( ) > getAvailableThreadCount( ) && threadCount < max )
            {
                addPoolThread( );
            }
        }
    }

    public long averageTime( )
    {
        if ( HowMany == 0 )
        {
            // Avoids dividing by zero, but leaves HowMany at 1 afterwards.
            HowMany = 1;
        }
        return TotalTimes / HowMany;
    }

    /*
    * Implements TimerListener: kills timed-out work and hands out queued work
    */
    public void timerFired( EventObject evt )
    {
        // Kill first, so replacement threads started by checkAndKill can take queued work in the
        // same tick.
        checkAndKill( );
        checkAndHandout( );
    }

    private static long threadID = 0;
    // timeout per work item, and working threads keyed by the time they must finish
    private HashMap timeoutValues = new HashMap( );
    private TreeMap workingThreads = new TreeMap( );

    private MultiTimer TimeoutTimer = null;

    private int incDec = 0;
    private boolean optimalFound = false;
    private long TotalTimes = 0;
    private long HowMany = 0;
    private long oldAverage = Long.MAX_VALUE;
    private Object lock = new Object( );
    private int sampleRate = 10;
    private boolean autoMode = false;
    private List threads = Collections.synchronizedList( new LinkedList( ) );
    private List availableThreads = Collections.synchronizedList( new LinkedList( ) );
    private List busyThreads = Collections.synchronizedList( new LinkedList( ) );
    private SortedMap workQueue = Collections.synchronizedSortedMap( new TreeMap( ) );
    private boolean done = false;
    private String name = null;
    private int threadCount = 0;
    private int max = 5;
    private int min = 1;
    private long lifetime = 0;
    private Tracer tr = null;
    private boolean UseDaemon = false;

    /*
    * Thread group for the child threads: the group of the thread that created this ThreadPool.
    */
    private ThreadGroup tg = null;

    private static final ThreadPoolMetricsManager tpmm = new ThreadPoolMetricsManager();

    /**
     * Marker work with an empty run. A PoolThread that receives it exits without running it.
     */
    private class KillPill implements Runnable
    {
        public void run( )
        {
        }
    }
    private class PoolThread implements Runnable
    {
        private volatile boolean busy = false;
        private Thread
        t = null;
        private MtxEvent
        signal = new MtxEvent( );
        public volatile Runnable
        nextWork = null;
        private long
        lifetime = 0;
        private ThreadPool
        outside = null;
        private volatile boolean
        deathAccountedFor;

        public String toString( )
        {
            if ( nextWork == null )
            {
                return "PT not working on anything";
            }
            else
            {
                return "PT is working on: " + nextWork.toString( );
            }
        }

        public Thread getThread( )
        {
            return t;
        }

        public PoolThread( String name, ThreadPool tp )
        {
            this( name, 0, tp );
        }
        public PoolThread( String name, long lifetime, ThreadPool tp )
        {
            this.lifetime = lifetime;
            this.outside = tp;
            t = new Thread( tg, this, name + " #" + threadID++ );
            t.setDaemon( UseDaemon );

            t.start( );
        }

        public boolean isDeathAccountedFor( )
        {
            return deathAccountedFor;
        }

        public void run( )
        {
            // This local done is separate from the pool's done.
            boolean done = false;
            try
            {
                threads.add( this );

                while ( !done )
                {
                    int why;
                    makeAvailable( );
                    // TIMEOUT means the idle wait ran out, INTERRUPTED ends the thread at once, and
                    // SIGNALLED means nextWork was given.
                    why = signal.waitForSignal( lifetime );
                    why = makeBusy( why );

                    if ( why == MtxEvent.TIMEOUT )
                    { //time to die
                        // An idle thread exits only while the pool has more than min threads.
                        // Otherwise it waits again.
                        if ( threads.size( ) > min )
                        {
                            done = true;
                            synchronized ( outside )
                            {
                                threadCount--;
                            }
                        }
                    }
                    else if ( why == MtxEvent.INTERRUPTED )
                    {
                        done = true;
                        synchronized ( outside )
                        {
                            threadCount--;
                        }
                    }
                    else if ( why == MtxEvent.SIGNALLED )
                    {
                        if ( nextWork instanceof KillPill )
                        {
                            done = true;
                            // No count down here, because removePoolThread already counted this
                            // thread out when it queued the pill.
                            continue;
                        }

                        long start = System.currentTimeMillis( );

                        /*
                        * If the current task has a timeout, register this thread under its
                        * deadline so that it can be killed when the timeout expires.
                        */
                        Date timeToDie = null;
                        if ( timeoutValues.containsKey( nextWork ) )
                        {
                            Long ld = ( Long ) timeoutValues.get( nextWork );
                            // The deadline runs from the start of the work, not from when it was
                            // queued. A 3000 ms timeout started at T gives T+3000.
                            timeToDie = new Date( System.currentTimeMillis( ) + ld.longValue( ) );

                            timeToDie = aboutToWork( this, timeToDie );
                        }

                        try
                        {
                            nextWork.run( );
                        }
                        catch ( java.lang.ThreadDeath td )
                        {
                            // Rethrown so that a stop from checkAndKill or stop really ends the
                            // thread.
                            throw td;
                        }
                        catch ( java.lang.VirtualMachineError vme )
                        {
                            throw vme;
                        }
                        catch ( Exception e )
                        {
                            String name = Thread.currentThread( ).getName( );
                            trace( 1, "Thread[" + name + "] got an exception: " + e.getMessage( ) );
                            System.err.println( "A Worker [" + name + "] for ThreadPool got this: " );
                            e.printStackTrace( );
                        }
                        finally
                        {
                            /*
                            * Task completed: if a timeout was set, remove it and take this
                            * thread off the list of working threads.
                            */
                            if ( timeToDie != null )
                            {
                                synchronized ( timeoutValues )
                                {
                                    timeoutValues.remove( nextWork );
                                }
                                finishedWork( timeToDie );
                            }

                            // Cleared before the thread becomes available again, so toString,
                            // currentWork and stop see no work.
                            nextWork = null;
                            synchronized ( lock )
                            {
                                TotalTimes += ( System.currentTimeMillis( ) - start );
                                HowMany++;
                            }

                            workFinished( System.currentTimeMillis( ) - start );
                        }
                    }
                }
            }
            catch ( java.lang.ThreadDeath td )
            {
                if ( isDeathAccountedFor( ) == false )
                {
                    // A stop from outside the pool: the thread is replaced if queued work needs
                    // it.
                    createReplacementForDeadThread( );
                }

                trace( 3, "We were stopped! " + Thread.currentThread( ).getName( ) );
                System.gc( );
                throw td;
            }
            finally
            {
                // Removes this thread from every list however the loop ends, including after a
                // stop.
                cleanUp( );
            }
        }
        public boolean isBusy( )
        {
            return busy;
        }

        public void giveWork( Runnable nextWork )
        {
            // Holds the pool lock so this cannot interleave with makeBusy's check of nextWork.
            synchronized ( outside )
            {
                //set the nextwork
                this.nextWork = nextWork;

                //wake the beast
                signal.signalEvent( );
            }
        }
        private int makeBusy( int why )
        {
            synchronized ( outside )
            {
                makeThreadBusy( this );
                busy = true;
                // The wait ran out, but work was handed over in the meantime. The signal is reset
                // and the work is treated as given.
                if ( why == MtxEvent.TIMEOUT && nextWork != null )
                { //someone grabbed our thread while he was trying to die
                    signal.reset( );
                    return MtxEvent.SIGNALLED;
                }
                return why;
            }
        }
        private void makeAvailable( )
        {
            // busy is cleared before the thread is listed as available, so checkAndHandout sees it
            // as free.
            busy = false;
            makeThreadAvailable( this );
        }

        private void cleanUp( )
        {
            if ( threads != null )
            {
                threads.remove( this );
            }

            if ( availableThreads != null )
            {
                availableThreads.remove( this );
            }

            if ( busyThreads != null )
            {
                busyThreads.remove( this );
            }

            if ( timeoutValues != null )
            {
                synchronized ( timeoutValues )
                {
                    timeoutValues.remove( nextWork );
                }
            }
        }

        public void setDeathAccountedFor( boolean b )
        {
            deathAccountedFor = b;
        }
    }

    /*
    * Calls abort() on its own daemon thread so the caller can wait for it with a timeout.
    */
    private class AbortExecutor implements Runnable
    {
        private Abortable m_obj;
        private Thread m_t;
        private MtxEvent m_mtx;

        public AbortExecutor( Abortable o )
        {
            m_obj = o;
            m_mtx = new MtxEvent( );
            m_t = new Thread( tg, this, "AbortExecutor" );
            // Daemon, so a hung abort does not keep the JVM running.
            m_t.setDaemon( true );

            m_t.start( );
        }

        public void run( )
        {
            try
            {
                m_obj.abort( );
            }
            catch ( java.lang.ThreadDeath td )
            {
                throw td;
            }
            catch ( java.lang.VirtualMachineError vme )
            {
                throw vme;
            }
            catch ( Error err )
            {
                trace( 1, "Thread[" + Thread.currentThread( ).getName( ) + "] got an error: " + err.getMessage( ) );
                System.err.println( "A AbortExecutor for ThreadPool got this: " );
                err.printStackTrace( );
            }
            catch ( Exception e )
            {
                trace( 1, "Thread[" + Thread.currentThread( ).getName( ) + "] got an exception: " + e.getMessage( ) );
                System.err.println( "A AbortExecutor for ThreadPool got this: " );
                e.printStackTrace( );
            }
            finally
            {
                // Set before signalling, so join returns true when woken by completion and false
                // if its wait times out first.
                m_bDone = true;
                m_mtx.signalEvent( );
            }
        }

        public boolean join( long timeout )
        {
            m_mtx.waitForSignal( timeout );
            return m_bDone;
        }

        public void stop( )
        {
            m_t.stop( );
        }

        private volatile boolean m_bDone = false;
    }
}
