/*
 * Periodically logs, at debug level, the inbound and outbound queue sizes of every active
 * notification message type and the counters of the send and receive executors, both per message
 * type and per processing group. run loops while an AtomicBoolean flag is set and pauses 3000 ms
 * between passes. shutdown clears that flag and interrupts the thread that run recorded. An
 * interruption caught in run calls shutdown and ends the loop. Any other exception is logged and
 * the loop goes on.
 */
package com.sap.banking.common.notification.core;

import com.sap.banking.common.notification.constants.NotificationMessageType;

import java.util.Collection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotificationMonitor implements Runnable {
    
    /**
     * Nested type with a private constructor, so only NotificationMonitor can create an instance;
     * that instance is passed to every NotificationExecutors getter call in run.
     */
    static class MonitorAuthenticator{
        private MonitorAuthenticator(){    
        }
    }

    private MonitorAuthenticator monitorAuthenticator = null; 
    
    /**
     * Starts false and is set true in the constructor, so a new monitor loops as soon as run is
     * called; once cleared, the while test in run fails and the loop ends.
     */
    private AtomicBoolean isRunning = new AtomicBoolean( false );
    /**
     * Volatile so that shutdown, called from another thread, sees the thread stored by run; while
     * run has not started it is null and shutdown only clears the flag.
     */
    private volatile Thread workerThread;
    private Logger log = null ;
    
    public NotificationMonitor () {
        log = LoggerFactory.getLogger( NotificationMonitor.class );
        isRunning.set( true );
        monitorAuthenticator = new MonitorAuthenticator();
    }
    
    @Override
    public void run () {
        workerThread = Thread.currentThread();
        Collection <ExecutorService> executors = null;

        while ( isRunning.get() ) {
            try {
                // Turns an interrupt that arrived while logging into the same catch path as one
                // raised by sleep, so both stop the loop the same way.
                if ( Thread.currentThread().isInterrupted() ) {
                    throw new InterruptedException ( "NotificationMonitor got interrupted" );
                }

                logNotificationMessageQueueStatistics();

                executors = NotificationExecutors.getMessageTypeExecutors( monitorAuthenticator, NotificationExecutors.WorkerThreadOperationType.SEND );
                logExecutorServiceStatistics( executors );

                executors = NotificationExecutors.getMessageTypeExecutors( monitorAuthenticator, NotificationExecutors.WorkerThreadOperationType.RECEIVE );
                logExecutorServiceStatistics ( executors );

                executors = NotificationExecutors.getProcessingGroupExecutors ( monitorAuthenticator, NotificationExecutors.WorkerThreadOperationType.SEND);
                logExecutorServiceStatistics ( executors );

                executors = NotificationExecutors.getProcessingGroupExecutors ( monitorAuthenticator, NotificationExecutors.WorkerThreadOperationType.RECEIVE);
                logExecutorServiceStatistics ( executors );
                
                // One pass about every three seconds plus logging time; an interrupt during the
                // sleep throws InterruptedException and ends the loop through the catch below.
                Thread.sleep ( 3000 );
            }
            catch ( InterruptedException ie ) {
                log.error( "NotificationMonitor got interrupted." );
                log.error( ie.getMessage()  , ie );
                // Clears the flag so the while test fails, and re-interrupts this thread, which
                // sets the interrupt status again after sleep cleared it.
                shutdown();
            }
            catch ( Exception e ) {
                log.info( "Exception occured in NotificationMonitor. Assuming the condition is recoverable, this exception will not be propogated." );
                log.error( e.getMessage() , e);
            }
        }
    }

    private void logNotificationMessageQueueStatistics () throws Exception {
        for ( NotificationMessageType messageType : NotificationMessageType.activeValues() ) {
            logNotificationMessageQueueStatistics ( messageType );
        }
    }

    private void logNotificationMessageQueueStatistics ( NotificationMessageType messageType  ) throws Exception {
        log.debug ( "Inbound " + messageType.name() + " Queue Size: " + NotificationMessageStore.getNotificationMessageQueue (  messageType ).inboundQueueSize() );
        log.debug ( "Outbound " + messageType.name() + " Queue Size: " + NotificationMessageStore.getNotificationMessageQueue (  messageType ).outboundQueueSize() );
    }

    private void logExecutorServiceStatistics ( Collection<ExecutorService> executors ) {
        for ( ExecutorService executor : executors ) {
            logExecutorServiceStatistics( executor );
        }
    }

    /**
     * Executors of any other type are skipped without a log line, since the name getter exists
     * only on NotificationThreadPoolExecutor; the "Scheduled" figure is getTaskCount.
     */
    private void logExecutorServiceStatistics ( ExecutorService executor ) {
        NotificationExecutors.NotificationThreadPoolExecutor notificationExecutor = null;

        if ( ! ( executor instanceof NotificationExecutors.NotificationThreadPoolExecutor ) ) {
            return;
        }
        notificationExecutor = ( NotificationExecutors.NotificationThreadPoolExecutor ) executor;

        log.debug ( String.format ( "Executor: %s, Active: %d, Completed: %d Scheduled: %d, Shutdown: %s, Terminated: %s",  
                                    notificationExecutor.getThreadPoolExecutorName(),
                                    notificationExecutor.getActiveCount(),
                                    notificationExecutor.getCompletedTaskCount(),
                                    notificationExecutor.getTaskCount(),
                                    notificationExecutor.isShutdown(),
                                    notificationExecutor.isTerminated() ) );

    }
    
    /**
     * Clears the flag and interrupts the monitor thread, whichever thread calls this method.
     */
    public void shutdown () {
        isRunning.set( false );
        // Reads the volatile field once, so the null check and the interrupt act on the same
        // thread.
        Thread worker = workerThread;
        if ( worker != null ) {
            worker.interrupt();
        }
    }
}
