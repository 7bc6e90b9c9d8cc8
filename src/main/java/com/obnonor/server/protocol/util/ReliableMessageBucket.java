package com.obnonor.server.protocol.util;

import com.obnonor.server.session.ServerSession;
import com.obnonor.server.util.PerformanceMeter;
import com.obnonor.server.util.Token;
import com.obnonor.session.SessionConfig;

import java.util.Date;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

/**
 * Holds sent messages by sequence number until they are acknowledged or outlive the TTL. The
 * TreeMap keeps keys in ascending order, which onMessageAck relies on. Every access to the map
 * locks the map itself, because the cleanup task shares the same map.
 */
public class ReliableMessageBucket {

    /**
     * One daemon timer serves every bucket, so it never keeps the JVM alive. All cleanup tasks run
     * one after another on its single thread.
     */
    private static Timer s_timer = new Timer(true);
    private TreeMap     _seqnoToMessageMap = new TreeMap();
    private long        _messageTimeToLive = -1;
    private PerformanceMeter _perfMeter = null;
    private BucketCleanupTimerTask _timerTask = null;
    private int         _numMessagesRetreived = 0;  // Rather than synchronizing, this can be a staistical number
    private int         _numMessagesFailedRetreival = 0;  // Rather than synchronizing, this can be a staistical number
    private long	    _cacheCleanupPeriod = 300000L;
    private int         _numMessagesRemovedByEarlierTasks = 0;  // by the cleanup tasks that were rescheduled

    /**
     * Constructor for ReliableMessageBucket
     *
     * @param messageTTL max time for a message to exist in the bucket
     * @param cacheCleanupPeriod how often the bucket cleanup task runs, in millis
     * @param perfMeter the meter used to time bucket operations
     */
    public ReliableMessageBucket (long messageTTL, long cacheCleanupPeriod, PerformanceMeter perfMeter) {
        _messageTimeToLive = messageTTL;
	_cacheCleanupPeriod = cacheCleanupPeriod;
        _perfMeter = perfMeter;
        scheduleCleanupTask();
    }
    
    /**
     * The running task captured the TTL when it was created, so new config values only take effect
     * through the reschedule below.
     */
    public void update (ServerSession session)
    {
        SessionConfig config = session.getSessionConfig();
        long newTTL = config.getMessageTimeToLive();
	long cacheCleanupPeriod = config.getCacheCleanupTaskPeriod();
        setMessageTimeToLive(newTTL);
	setCacheCleanupPeriod(cacheCleanupPeriod);
        scheduleCleanupTask();
    }

    /**
     * Gets the maximum time in millis for which a message should exist in the bucket
     * @return long the time delta
     */
    public long getMessageTimeToLive() {
        return _messageTimeToLive;
    }

    /**
     * Sets the maximum time for which a message should exist in the bucket
     * @param newTTL the time delta in millis
     */
    public void setMessageTimeToLive (long newTTL) {
        _messageTimeToLive = newTTL;
    }

    /**
     * sets how often the TTL of the message and ack queues should be cleaned
     * @param period the time delta in millis
     */
    public void setCacheCleanupPeriod (long period) {
	_cacheCleanupPeriod = period;
    }
    
    /**
     * schedules timer task for cleaning up the bucket
     */
    public void scheduleCleanupTask() {
        // The old task's removal count is added to the running total so that the timeout statistic
        // survives rescheduling.
        if (_timerTask != null) {
            _timerTask.cancel();
            _numMessagesRemovedByEarlierTasks += _timerTask.getNumMessagesRemoved();
        }
        _timerTask = new BucketCleanupTimerTask(_messageTimeToLive, _seqnoToMessageMap, _perfMeter);
        // The first sweep runs one TTL after scheduling, then repeats every cleanup period. Timer
        // rejects a negative TTL or a period of zero or less with IllegalArgumentException.
        s_timer.schedule(_timerTask, _messageTimeToLive, _cacheCleanupPeriod);
    }

    /**
     * Add a reliable message to the bucket
     * @param message the reliable message to add
     */
    public void addMessage (String message, Integer seqno)
    {
        long timestamp = System.currentTimeMillis();
        ReliableMessage rm = new ReliableMessage(timestamp, message);
        synchronized (_seqnoToMessageMap)
        {
            // Reusing a sequence number replaces the earlier message and gives it a fresh
            // timestamp.
            _seqnoToMessageMap.put(seqno, rm);
        }
    }

    /**
     * Retreive the reliable message for the given sequence no if it exists. Return null, otherwise
     * @param seqno the sequence no whose message needs retreival
     * @return the reliabale message that carries the given sequence no. null, otherwise
    */
    public String getMessage (Integer seqno)
    {
        ReliableMessage rm = null;

        synchronized (_seqnoToMessageMap)
        {
            rm = (ReliableMessage)_seqnoToMessageMap.get(seqno);
        }
        if (rm == null) {
            _numMessagesFailedRetreival++; 
            return null;
        }
        else {
             _numMessagesRetreived++;
            return rm.getMessage();
        }

    }

    /**
     * Reset the timestamp of a message to the current time
     * @param seqno the sequence no of the message whose timestamp has to be reset
     */
    public void resetMessageTimestamp (Integer seqno)
    {
        ReliableMessage rm = null;

        synchronized (_seqnoToMessageMap)
        {
            rm = (ReliableMessage)_seqnoToMessageMap.get(seqno);
        }
        if (rm != null)
            rm.setTimestamp(new Date().getTime());
    }


    /**
     * Delete the messages whose sequence no. is <= the given sequence no.
     * @param seqno the sequence no upto which all messages should be deleted
    */
    public void onMessageAck(Integer seqno) {
        Token token = _perfMeter.start ("ReliableMessageBucket.onMessageAck()");
        try {
            int seqnoAsInt = seqno.intValue();

        // Acks are cumulative. Keys come out in ascending order, so the loop can stop at the first
        // key above the ack. Example: with keys 3, 5 and 8, an ack of 5 removes 3 and 5 and keeps
        // 8.
        synchronized (_seqnoToMessageMap) {
            Set keySet = _seqnoToMessageMap.keySet();
            for (Iterator i = keySet.iterator(); i.hasNext(); ) {
                Integer key = (Integer)i.next();
                if (key.intValue() > seqnoAsInt) {
                    break;
                }
                i.remove();
            }
        }
        } finally {
            _perfMeter.stop(token);
        }
   }


    /**
     * Gets the current number of messages in the bucket
     * @return int the number of messages in the bucket
     */
    public int getNumMessagesInBucket() {
        int size = 0;
        synchronized (_seqnoToMessageMap) {
            size = _seqnoToMessageMap.keySet().size();
        }
        return size;
    }

    /**
     * Gets the number of messages successfully retrieved by the client
     * @return int the number of messages successfully retrieved by the client
     */
    public int getNumMessagesRetreivedFromBucket() {
        return _numMessagesRetreived;
    }

    /**
     * Gets the number of messages that failed retreival due to various reasons
     * @return int the number of messages that failed retreival due to session closure or some other reason
     */
     public int getNumMessagesThatFailedRetreival() {
         return _numMessagesFailedRetreival;
     }
     
     /**
     * Gets the number of messages removed because their TTLs ran out
     * @return int the number of messages removed because their TTLs ran out
     */
     public int getNumMessagesRemovedBecauseOfTimeout() {
         // _timerTask is never null here, because the constructor always schedules a task.
         return _numMessagesRemovedByEarlierTasks + _timerTask.getNumMessagesRemoved();
     }

    /**
     * Cancels the bucket cleanup task
     */
    public void stopBucketCleanup() {
        // This leaves the messages in place; clean() empties them. A later update() schedules a
        // new task.
        _timerTask.cancel();
    }

    // A TimerTask to periodically perform bucket cleanup
    private static final class BucketCleanupTimerTask extends TimerTask
    {
        private long _messageTTL = -1;
        private TreeMap _seqnoToMessageMap = null;
        private PerformanceMeter _perfMeter = null;
        private int _numMessagesRemoved = 0;
        
        public BucketCleanupTimerTask (long messageTTL, TreeMap map, PerformanceMeter perfMeter) {
            _messageTTL = messageTTL;
            _seqnoToMessageMap = map;
            _perfMeter = perfMeter;
        }
        
        public void run() {
            Token token = _perfMeter.start ("ReliableMessageBucketCleanupTimerTask.run()");
            try {

            // step through all seqnos, and for every message that has exceeded TTL, delete it
            synchronized (_seqnoToMessageMap)
            {
                // for each seqno (i.e., for every message), check if it has exceeded TTL.
                // If yes, delete message
                // If no, go on -- a resent message's timestamp is reset, so a later one may be older
                Set keyset = _seqnoToMessageMap.keySet ();
                long currentTime = System.currentTimeMillis();

                for (Iterator i = keyset.iterator (); i.hasNext();) {
                    // step through each message (ReliableMessage)
                    ReliableMessage rm = (ReliableMessage)_seqnoToMessageMap.get (i.next ());

                    // A message is kept while its age is below the TTL. Example: with TTL 60000, a
                    // message stamped at 1000 is still kept at 60999 and is removed at 61000.
                    if (currentTime - rm.getTimestamp() < _messageTTL) {
                        // this message has not exceeded TTL, so it's a 'no-op'
                        continue;
                    }
                    _numMessagesRemoved++;
                    i.remove();
                }
            }
            // end of synchronized block
            }
            finally {
                _perfMeter.stop(token);
            }
        }
        
        public int getNumMessagesRemoved() {
            return _numMessagesRemoved;
        }
    }

    /**
     * Private class representing a single reliable message with a timestamp
     * The timestamp is used for bucket cleanup
    */
    private static final class ReliableMessage {
        /**
         * The timestamp is volatile because resetMessageTimestamp writes it without holding the
         * map lock, while the timer thread reads it.
         */
        private volatile long _timestamp = -1;
        private String _message = null;

        public ReliableMessage (long timestamp, String message)  {
            _timestamp = timestamp;
            _message = message;
        }

        public long  getTimestamp() { return _timestamp; }
        public String getMessage () { return _message; }
        void setTimestamp(long timestamp) { _timestamp = timestamp; }
    }

    /**
     * This removes messages only. The cleanup task keeps running and the counters are not reset.
     */
    public void clean() {
        synchronized(_seqnoToMessageMap)  {
            _seqnoToMessageMap.clear();
        }
    }
}
