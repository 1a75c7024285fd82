// Stand-in for the host server's disk journal: the server that loads the plug-ins is not part of this project.
package org.graylog2.shared.journal;

import com.codahale.metrics.MetricRegistry;
import com.github.joschi.jadconfig.util.Size;
import com.google.common.util.concurrent.AbstractIdleService;
import org.graylog2.plugin.ServerStatus;
import org.joda.time.Duration;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ScheduledExecutorService;

/**
 * A journal on disk in one directory: the entries are appended to messages.log with their offsets,
 * the committed offset is kept in committed.offset. On start the entries after the committed offset
 * are read back and read again. When every entry is committed the log is emptied. Segments, ages
 * and the flush interval of the host's journal are not modelled: every write is flushed.
 */
public class LocalKafkaJournal extends AbstractIdleService implements Journal {
    private static final String LOG_FILE = "messages.log";
    private static final String COMMITTED_FILE = "committed.offset";

    private final Path journalDirectory;
    private final Size retentionSize;
    private final Deque<JournalReadEntry> uncommitted = new ArrayDeque<>();
    private long logEndOffset = 0;
    private long nextReadOffset = 0;
    private long committedOffset = Long.MIN_VALUE;
    private DataOutputStream log;

    public LocalKafkaJournal(Path journalDirectory, ScheduledExecutorService scheduler, Size segmentSize, Duration segmentAge,
                             Size retentionSize, Duration retentionAge, long flushInterval, Duration flushAge,
                             int throttleThresholdPercentage, MetricRegistry metricRegistry, ServerStatus serverStatus,
                             String metricPrefix) {
        // Only the directory and the retention size are kept; the scheduler, metric registry,
        // server status, metric prefix and throttle threshold are ignored, whereas the host's
        // journal uses them for its background cleanup and flush jobs, its metrics and the
        // throttling of inputs.
        this.journalDirectory = journalDirectory;
        this.retentionSize = retentionSize;
    }

    @Override
    protected synchronized void startUp() throws IOException {
        Files.createDirectories(journalDirectory);
        final Path committedFile = journalDirectory.resolve(COMMITTED_FILE);
        if (Files.exists(committedFile)) {
            committedOffset = Long.parseLong(Files.readString(committedFile, StandardCharsets.UTF_8).trim());
        }
        final Path logFile = journalDirectory.resolve(LOG_FILE);
        if (Files.exists(logFile)) {
            try (DataInputStream in = new DataInputStream(Files.newInputStream(logFile))) {
                while (true) {
                    final long offset;
                    try {
                        offset = in.readLong();
                    } catch (EOFException e) {
                        break;
                    }
                    final byte[] id = new byte[in.readInt()];
                    in.readFully(id);
                    final byte[] payload = new byte[in.readInt()];
                    in.readFully(payload);
                    logEndOffset = offset + 1;
                    if (offset > committedOffset) {
                        uncommitted.add(new JournalReadEntry(id, payload, offset));
                    }
                }
            }
        }
        logEndOffset = Math.max(logEndOffset, committedOffset == Long.MIN_VALUE ? 0 : committedOffset + 1);
        nextReadOffset = uncommitted.isEmpty() ? logEndOffset : uncommitted.peekFirst().getOffset();
        log = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(logFile, StandardOpenOption.CREATE, StandardOpenOption.APPEND)));
    }

    @Override
    protected synchronized void shutDown() throws IOException {
        if (log != null) {
            log.close();
            log = null;
        }
    }

    @Override
    public Entry createEntry(byte[] idBytes, byte[] messageBytes) {
        return new Entry(idBytes, messageBytes);
    }

    public long write(byte[] idBytes, byte[] messageBytes) {
        return write(List.of(createEntry(idBytes, messageBytes)));
    }

    /** Waits for the start of the journal; fails once it is stopped. */
    @Override
    public long write(List<Entry> entries) {
        awaitRunning();
        return append(entries);
    }

    private synchronized long append(List<Entry> entries) {
        if (log == null) {
            throw new IllegalStateException("The journal in " + journalDirectory + " is not running");
        }
        try {
            for (Entry entry : entries) {
                final long offset = logEndOffset++;
                log.writeLong(offset);
                log.writeInt(entry.getIdBytes().length);
                log.write(entry.getIdBytes());
                log.writeInt(entry.getMessageBytes().length);
                log.write(entry.getMessageBytes());
                uncommitted.add(new JournalReadEntry(entry.getIdBytes(), entry.getMessageBytes(), offset));
            }
            log.flush();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return logEndOffset - 1;
    }

    @Override
    public List<JournalReadEntry> read(long requestedMaximumCount) {
        awaitRunning();
        return readEntries(requestedMaximumCount);
    }

    /** Reads from the given offset on, without moving the read offset unless asked to. */
    public synchronized List<JournalReadEntry> read(long readOffset, long requestedMaximumCount, boolean updateReadOffset) {
        final List<JournalReadEntry> entries = new ArrayList<>();
        for (JournalReadEntry entry : uncommitted) {
            if (entries.size() >= requestedMaximumCount) {
                break;
            }
            if (entry.getOffset() >= readOffset) {
                entries.add(entry);
            }
        }
        if (updateReadOffset && !entries.isEmpty()) {
            nextReadOffset = entries.getLast().getOffset() + 1;
        }
        return entries;
    }

    private synchronized List<JournalReadEntry> readEntries(long requestedMaximumCount) {
        final List<JournalReadEntry> entries = new ArrayList<>();
        for (JournalReadEntry entry : uncommitted) {
            if (entries.size() >= requestedMaximumCount) {
                break;
            }
            if (entry.getOffset() >= nextReadOffset) {
                entries.add(entry);
            }
        }
        if (!entries.isEmpty()) {
            nextReadOffset = entries.getLast().getOffset() + 1;
        }
        return entries;
    }

    @Override
    public synchronized void markJournalOffsetCommitted(long offset) {
        if (offset <= committedOffset) {
            return;
        }
        committedOffset = offset;
        while (!uncommitted.isEmpty() && uncommitted.peekFirst().getOffset() <= offset) {
            uncommitted.removeFirst();
        }
        try {
            // The committed offset is written to disk on every commit here, while the host's
            // journal writes it from a periodic job on its scheduler.
            Files.writeString(journalDirectory.resolve(COMMITTED_FILE), Long.toString(offset), StandardCharsets.UTF_8);
            if (uncommitted.isEmpty() && log != null) {
                // everything is committed: the log starts over
                log.close();
                log = new DataOutputStream(new BufferedOutputStream(Files.newOutputStream(journalDirectory.resolve(LOG_FILE),
                        StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public synchronized void flush() {
        try {
            if (log != null) {
                log.flush();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public synchronized long getNextReadOffset() {
        return nextReadOffset;
    }

    @Override
    public synchronized long getCommittedOffset() {
        return committedOffset;
    }

    public synchronized long getLogEndOffset() {
        return logEndOffset;
    }

    @Override
    public synchronized Optional<Double> getJournalUtilization() {
        try {
            final Path logFile = journalDirectory.resolve(LOG_FILE);
            if (retentionSize == null || !Files.exists(logFile)) {
                return Optional.empty();
            }
            // Nothing here drops entries beyond the retention size, unlike the host's journal,
            // which deletes its oldest segments, so this figure can exceed 100 until every entry
            // is committed and the log is emptied.
            return Optional.of(100.0 * Files.size(logFile) / retentionSize.toBytes());
        } catch (IOException e) {
            return Optional.empty();
        }
    }
}
