package org.zennoren.plugins.archive.uid;

import org.graylog2.shared.SuppressForbidden;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Within one generator, each issued (processTs, sequence) pair is distinct. eventTs is passed
 * through unchanged and plays no part in that.
 */
public class MessageIdGenerator {

    private final Object LOCK = new Object();

    private final short nodeId;
    private final Clock clock;

    /**
     * Both fields are read and written only while holding LOCK.
     */
    private volatile short sequenceId = 0;
    private volatile long prevTime = 0L;

    public MessageIdGenerator(short nodeId) {
        this(nodeId, new SystemClock());
    }

    public MessageIdGenerator(short nodeId, Clock clock) {
        this.nodeId = nodeId;
        this.clock = clock;
    }

    public MessageId nextId(DateTime eventTime) throws InterruptedException {
        return nextId(eventTime.getMillis());
    }

    @SuppressForbidden("Deliberate usage of Object#wait")
    public MessageId nextId(long eventTime) throws InterruptedException {
        long currentTime;
        final short currentSequenceId;

        synchronized (LOCK) {
            currentTime = clock.getCurrentMillis();

            // if our current time is less than our last time, then the clock has changed, so we will wait briefly,
            // until it catches up
            if (currentTime < prevTime) {
                while(currentTime < prevTime) {
                    this.LOCK.wait(10);
                    currentTime = clock.getCurrentMillis();
                }
            }

            // if we have reached our maximum sequence id, then we will wait until the next time tick to generate a unique id
            if (sequenceId == Short.MAX_VALUE) {
                // if current time <= prev time, that implies we are in the same time tick, so wait until we reach the next time tick
                while (currentTime <= prevTime) {
                    this.LOCK.wait(0, 500000);
                    currentTime = clock.getCurrentMillis();
                }
            }

            // we are at a new time tick so reset the sequence
            if (currentTime != prevTime) {
                prevTime = currentTime;
                sequenceId = 0;
            }

            // capture the current sequence id so we can use it to build the id, then increment it
            currentSequenceId = sequenceId;
            sequenceId++;
        }

        // build the id based on what we saw this generation
        return MessageId.create(eventTime, currentTime, nodeId, currentSequenceId);
    }

    /**
     * Demo entry point that prints a few ids, both raw and Base58-encoded.
     */
    public static void main(String[] args) {
        MessageIdGenerator idGen = new MessageIdGenerator((short) 1);

        try {
            System.out.println(idGen.nextId(DateTime.now(DateTimeZone.UTC)));
            System.out.println(idGen.nextId(DateTime.now(DateTimeZone.UTC)));
            System.out.println(idGen.nextId(DateTime.now(DateTimeZone.UTC)));
            System.out.println(idGen.nextId(DateTime.now(DateTimeZone.UTC)));
            System.out.println(idGen.nextId(DateTime.now(DateTimeZone.UTC)));
            System.out.println(idGen.nextId(DateTime.now(DateTimeZone.UTC)));
            System.out.println(idGen.nextId(DateTime.now(DateTimeZone.UTC)));

            System.out.println(Base58.encode(idGen.nextId(DateTime.now(DateTimeZone.UTC)).toBytes()));
            System.out.println(Base58.encode(idGen.nextId(DateTime.now(DateTimeZone.UTC)).toBytes()));
            System.out.println(Base58.encode(idGen.nextId(DateTime.now(DateTimeZone.UTC)).toBytes()));
            System.out.println(Base58.encode(idGen.nextId(DateTime.now(DateTimeZone.UTC)).toBytes()));
            System.out.println(Base58.encode(idGen.nextId(DateTime.now(DateTimeZone.UTC)).toBytes()));
            System.out.println(Base58.encode(idGen.nextId(DateTime.now(DateTimeZone.UTC)).toBytes()));
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


}
