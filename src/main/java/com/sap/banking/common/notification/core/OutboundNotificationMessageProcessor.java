/*
 * Drains the outbound queue of one notification message type and hands each message to a send
 * executor chosen by the message's processing group. run takes each message from the
 * NotificationMessageStore queue for that type and passes it to processNotificationMessage, which
 * wraps it in a NotificationMessageSender and submits it. shutdown clears the running flag and
 * interrupts the thread recorded by run, and the resulting InterruptedException calls shutdown
 * again so the loop exits. Other exceptions are logged and the loop moves on to the next message.
 */
package com.sap.banking.common.notification.core;

import com.sap.banking.common.notification.constants.NotificationMessageType;
import com.sap.banking.common.notification.interfaces.NotificationMessage;
import com.sap.banking.common.notification.interfaces.NotificationMessageProcessor;

import java.io.Serializable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OutboundNotificationMessageProcessor implements Runnable, NotificationMessageProcessor {
    
    /**
     * Set true in the constructor; cleared only by shutdown, after which run leaves its loop.
     */
    private AtomicBoolean isRunning = new AtomicBoolean();
    
    private NotificationMessageType notificationMessageType = null;
    
    private volatile Thread workerThread;
    
    private Logger log = LoggerFactory.getLogger( OutboundNotificationMessageProcessor.class );
    
    public OutboundNotificationMessageProcessor ( NotificationMessageType notificationMessageType ) {
        this.notificationMessageType = notificationMessageType;
        isRunning.set( true );
    }
    
    @Override
    public void run () {
        workerThread = Thread.currentThread();
        while ( isRunning.get() ) {
            try {
                NotificationMessage <? extends Serializable> notificationMessage = null;
            
                notificationMessage = ( NotificationMessage <? extends Serializable> ) NotificationMessageStore.getNotificationMessageQueue ( notificationMessageType ).dequeueOutboundMessage();
                                
                processNotificationMessage ( notificationMessage );
            }
            catch ( InterruptedException ie ) {
                // When the flag is already false the interrupt came from shutdown, so nothing is
                // logged; only an interrupt while still running is reported.
                if ( isRunning.get() ) {
                    log.info ( "The interrupted exception given below might be raised because of bundle shut down. Check prior logs." );
                    log.info ( ie.getMessage() , ie );
                }
                shutdown();
            }
            catch ( Exception e ) {
                log.info ( "The exception given below occured in OutboundNotificationMessageProcessor. Assuming the condition is recoverable, this exception will not be propogated." );
                log.error ( e.getMessage() , e );
            }
            
        }
    }
    
    /**
     * The group name falls back to "default" when it is null, empty or blank, e.g. "  " trims to
     * length 0; a non-blank name is used as given, untrimmed. A null message throws
     * NullPointerException before the try, which run's general catch logs.
     */
    public void processNotificationMessage ( NotificationMessage <? extends Serializable> notificationMessage ) throws InterruptedException {
        ExecutorService executor  = null;
        String processingGroupName = "default";
        NotificationMessageSender notificationMessageSender = null;
        
        if ( ( notificationMessage.getProcessingGroupName() != null ) && ( notificationMessage.getProcessingGroupName().trim().length() > 0 )  ){
            processingGroupName = notificationMessage.getProcessingGroupName();
        }
        
        try {
            executor = NotificationExecutors.getExecutor( processingGroupName, NotificationExecutors.WorkerThreadOperationType.SEND );
            
            // No executor for the group: the message is logged and dropped, and the method returns
            // normally.
            if ( executor == null ) {
                log.error ( "Cannot find executor for notification message: " + 
                             notificationMessage.getNotificationMessageId() + 
                             " of type: " + notificationMessage.getNotificationMessageType() +
                             "with processing group : " + processingGroupName +
                             ". NM UUId is " + notificationMessage.getUUId() );
                return;
            }
            else if ( executor.isShutdown() ) {
                log.info ( "Executor associated with notification message: " + 
                            notificationMessage.getNotificationMessageId() + 
                            " of type: " + notificationMessage.getNotificationMessageType() +
                            "with processing group : " + processingGroupName + " has been shutdown. This could happen if NotifierService (bundle) is being shutdown." + 
                            " NM UUId is " + notificationMessage.getUUId() ); 
                return;
            }
            
            notificationMessageSender = new NotificationMessageSender ( notificationMessage );
            // submit returns without waiting; the send runs on an executor thread, and since the
            // returned Future is discarded, failures inside the sender are not seen here.
            executor.submit ( notificationMessageSender );
        }
        catch ( InterruptedException ie ) {
            log.error ( "InterrupedException occured while processing NM: " + 
                         notificationMessage.getNotificationMessageId() + 
                         " of type: " + notificationMessage.getNotificationMessageType() +
                         "with processing group : " + processingGroupName +
                         ". NM UUId is " + notificationMessage.getUUId() , ie );
            throw ie ;
        }
        catch ( Exception e ) {
            log.info ( "Execution failed for processing group : " + processingGroupName + ". Assuming the condition is recoverable, this exception will not be propogated." );
            log.error ( e.getMessage() , e );
        }
    } 
    
    @Override
    public void shutdown () {
        isRunning.set( false );
        // This interrupts the worker thread, so that a worker blocked on the queue stops.
        Thread worker = workerThread;
        if ( worker != null ) {
            worker.interrupt();
        }
    }

}
