/*
 * Writes tar entries onto one TarArchiveOutputStream through a bounded queue that a single daemon
 * writer thread drains. Small files are read in advance into pooled 64 KiB chunks, and a fair
 * semaphore caps how many chunks are reserved at once. Files needing more than MAX_BUFFERED_CHUNKS
 * chunks are queued with their stream, and the writer copies them. Every submit blocks on its
 * task's future until the writer completes it, then returns the byte count or throws the writer's
 * failure. The first failure is latched: later submits fail fast and queued tasks are failed.
 * close enqueues the poison task, joins the writer, then closes the stream.
 */
package com.company.core.data;

import com.company.core.ManagementStatistic;
import com.company.product.exception.CommonException;
import com.company.product.util.DatetimeUtils;
import com.company.product.util.ResourceUtils;
import com.company.product.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.io.IOUtils;

public class PipeRingBuffer {

    /**
     * Every pooled array has exactly this length; recycle drops arrays of any other length.
     */
    private static final int CHUNK_SIZE          = 64 * 1024;    //内存块大小
    /**
     * Used as the semaphore's permit count and as the pool's size cap; 1024 chunks of 64 KiB bound
     * reserved buffer memory at 64 MiB.
     */
    private static final int MAX_IN_FLIGHT_CHUNKS= 16 * 64;      //保留的最大块数量，独立于环形缓冲区的长度
    /**
     * 256 chunks is 16 MiB: a 16 MiB file still counts as 256 chunks and is buffered, while one
     * extra byte makes 257 and sends it direct.
     */
    private static final int MAX_BUFFERED_CHUNKS = 4 * 64;       //最大的块数量，如果大于这个值，则认为该文件是大文件直接采用传统写入方式
    private static final int MAX_PENDING_ENTRIES = 8 * 64;       //环中待处理条目的最大数量
    /**
     * How often await wakes up to check for a latched failure while waiting on its task.
     */
    private static final long AWAIT_POLL_SECONDS = 1;

    private final TarArchiveOutputStream os;
    private final SessionFactory<?, ?>   sessionFactory;
    /**
     * Hand-off from submitters to the writer; put blocks once 512 tasks are waiting, which
     * throttles submitters when the writer falls behind.
     */
    private final BlockingQueue<PipeTask> ring = new ArrayBlockingQueue<>(MAX_PENDING_ENTRIES);
    /**
     * Fair, so waiting submitters get permits in arrival order and a large request is not starved
     * by smaller ones.
     */
    private final Semaphore                   memory  = new Semaphore(MAX_IN_FLIGHT_CHUNKS,true);
    private final ConcurrentLinkedQueue<byte[]> pool  = new ConcurrentLinkedQueue<>();
    /**
     * Tracks the pool's length so recycle can cap the pool without counting the queue.
     */
    private final AtomicInteger               pooled  = new AtomicInteger(0);
    /**
     * First failure seen by the writer; set only through compareAndSet from null and never
     * cleared, so it stays the reported cause.
     */
    private final AtomicReference<Throwable>  failure = new AtomicReference<>();
    // sentinel task that stops the writer thread
    private final PipeTask                    poison  = new PipeTask(null, null);
    private final Thread                      writer;

    public PipeRingBuffer(TarArchiveOutputStream os, SessionFactory<?, ?> sessionFactory) {
        this.os = os;
        this.sessionFactory = sessionFactory;
        // Started in the constructor so submits can be taken at once; as a daemon thread it does
        // not keep the JVM running.
        this.writer = new Thread(new ThreadGroup("simple-thread"), this::consume, PipeRingBuffer.class.getSimpleName());
        this.writer.setDaemon(true);
        this.writer.start();
    }

    public long submit(TarArchiveEntry entry, InputStream is) {
        // Fails before any input is read once the writer has failed.
        checkFailure()  ;
        if (isDirect(entry)) {
            return submitDirect(entry, is);
        }
        return submitBuffered(entry, is);
    }

    /**
     * The poison is queued behind every pending task, so the writer finishes them before it stops.
     * The stream is closed only after join, so it is never closed mid-write. It is closed even if
     * the wait is interrupted, and any latched failure is then rethrown.
     */
    public void close() {
        try {
            this.ring.put(this.poison);
            this.writer.join();
        } catch (InterruptedException ex) {
            throw CommonException.build(ex);
        } finally {
            ResourceUtils.close(this.os);
            checkFailure();
        }
    }

    private boolean isDirect(TarArchiveEntry entry) {
        // Only files can go direct; other entries always take the buffered path with zero chunks.
        return entry.isFile() && chunkCount(entry.getSize()) > MAX_BUFFERED_CHUNKS;
    }

    /**
     * No memory permits are taken: the writer thread reads the caller's stream itself, and submit
     * returns only after that copy has finished.
     */
    private long submitDirect(TarArchiveEntry entry, InputStream is) {
        PipeTask t = new PipeTask(entry, is);
        try {
            this.ring.put(t);
        } catch (InterruptedException ex) {
            throw CommonException.build(ex);
        }
        return await(t);
    }

    /**
     * For a 100 KiB file, chunkCount gives 2, so 2 permits are held from before reading until the
     * writer is done. Non-file entries take 0 permits. The PIPE_BOTTLENECK statistic records how
     * long the wait for permits took.
     */
    private long submitBuffered(TarArchiveEntry entry, InputStream is) {
        int n = entry.isFile() ? chunkCount(entry.getSize()) : 0;
        PipeTask t = new PipeTask(entry, null);
        long startWaitMs = DatetimeUtils.nowMillis();
        try {
            this.memory.acquire(n);
        } catch (InterruptedException ex) {
            throw CommonException.build(ex);
        }
        stat(MeasureType.PIPE_BOTTLENECK, startWaitMs, entry.getName());

        boolean enqueued = false;
        try {
            if (entry.isFile()) {
                long total = fill(t, is);
                // The header written by putArchiveEntry must state the number of bytes actually
                // written, so the declared size is replaced by the byte count read.
                if (total != entry.getSize()) {
                    sessionFactory.warn(
                            "Adjusting TarEntry \"{}\" size from {} to {} bytes (source stream length differs from expected)",
                            entry.getName(),
                            entry.getSize(),
                            total);
                    entry.setSize(total);
                }
            }
            this.ring.put(t);
            // Once queued, the writer owns the chunks and recycles them; before that, the finally
            // block returns them to the pool.
            enqueued = true;
            return await(t);
        } catch (Exception ex) {
            throw CommonException.build(ex);
        } finally {
            if (!enqueued) {
                recycleChunks(t);
            }
            // Released only after await has returned or thrown, so the permits cover the chunks
            // until the writer has drained them.
            this.memory.release(n);
        }
    }

    /**
     * Runs until it takes the poison. Any throwable, including the one writeTask rethrows after a
     * failed entry, ends the loop and is latched; abortPending then fails the tasks still queued,
     * so their submitters stop waiting.
     */
    private void consume() {
        try {
            PipeTask t;
            while ((t = this.ring.take()) != this.poison) {
                writeTask(t);
            }
        }catch (Throwable throwable){
            fail(throwable);
        } finally {
            abortPending();
        }
    }

    private void writeTask(PipeTask task) {
        TarArchiveEntry entry = task.entry;
        long writeStart = DatetimeUtils.nowMillis();
        // A non-file entry reports its declared size as the written count, because no data bytes
        // follow its header.
        long totalWritten = entry.isFile() ? 0 : entry.getSize();
        try {
            Throwable previous = this.failure.get();
            // After a failure, later tasks are not written: their chunks go back to the pool and
            // their futures fail with the first failure.
            if(Objects.nonNull(previous)) {
                recycleChunks(task);
                task.result.completeExceptionally(previous);
                return;
            }
            long putStart = DatetimeUtils.nowMillis();
            try {
                this.os.putArchiveEntry(entry);
            } finally {
                stat(MeasureType.WRITE_INTO_PIPE_ENTRY, putStart, entry.getName());
            }
            if (entry.isFile()) {
                long bytesStart = DatetimeUtils.nowMillis();
                try {
                    // A non-null stream marks a direct task; buffered tasks carry their data in
                    // chunks.
                    totalWritten = Objects.nonNull(task.is) ? writeDirect(task) : writeBuffered(task);
                } finally {
                    stat(MeasureType.WRITE_INTO_PIPE_BYTES, bytesStart,
                            entry.getName() + StringUtils.wrapRoundBrackets(totalWritten));
                }
            }
            this.os.closeArchiveEntry();
            task.result.complete(totalWritten);
        } catch (Throwable th) {
            sessionFactory.error( String.format("Exception while sending TarEntry: \"%s\", size: \"%s\", flag: \"%s\"",
                    entry.getName(), entry.getSize(), entry.getLongGroupId()), th);
            sessionFactory.registerError(th);
            recycleChunks(task);
            task.result.completeExceptionally(th);
            fail(th);
            throw CommonException.build(th);
        } finally {
            // Flushes after every entry, written or failed, and records the total time for the
            // entry.
            ResourceUtils.flush(this.os);
            stat(MeasureType.WRITE_INTO_PIPE, writeStart, entry.getName() + StringUtils.wrapRoundBrackets(totalWritten));
        }

    }

    /**
     * Writes each chunk in queue order and puts its array back in the pool right after it is
     * written.
     */
    private long writeBuffered(PipeTask task) throws IOException{
        long total = 0;
        Chunk c;
        while (Objects.nonNull(c = task.chunks.poll())) {
            this.os.write(c.data, 0, c.len);
            total += c.len;
            recycle(c.data);
        }
        return total;
    }

    private long writeDirect(PipeTask t) throws IOException {
        // Copies at most the declared size; a stream that ends early triggers a warning, the rest
        // of the entry is padded with zeros to match the header size, and the short count is
        // returned.
        long total = IOUtils.copyLarge(t.is, this.os, 0, t.entry.getSize());
        if (total < t.entry.getSize()) {
            sessionFactory.warn(
                    "Incomplete write TarEntry: \"{}\", expected {} bytes, wrote {} bytes",
                    t.entry.getName(),
                    t.entry.getSize(),
                    total);
            long remaining = t.entry.getSize() - total;
            byte[] zeros = new byte[(int) Math.min(CHUNK_SIZE, remaining)];
            while (remaining > 0) {
                int n = (int) Math.min(zeros.length, remaining);
                this.os.write(zeros, 0, n);
                remaining -= n;
            }
        }
        return total;
    }

    /**
     * Reads until a chunk comes back less than full. A 100 KiB stream gives one full 64 KiB chunk
     * and one 36 KiB chunk, for 102400 bytes. An exact 128 KiB stream gives two full chunks; the
     * third read returns 0, so that array is recycled and 131072 is returned.
     */
    private long fill(PipeTask task, InputStream is) throws IOException {
        long total = 0;
        byte[] data;
        int len;
        do {
            data = borrow();
            len = readFully(is, data, data.length);
            if (len <= 0) {
                recycle(data);
                return total;
            }
            task.chunks.add(new Chunk(data, len));
            total += len;
        } while (len >= data.length);
        return total;
    }

    /**
     * Loops because a single read may return fewer bytes than asked; the result is shorter than
     * len only when the stream ends.
     */
    private static int readFully(InputStream in, byte[] buf, int len) throws IOException {
        int off = 0;
        while (off < len) {
            int r = in.read(buf, off, len - off);
            if (r < 0) {
                break;
            }
            off += r;
        }
        return off;
    }

    private long await(PipeTask t) {
        for (;;) {
            try {
                // When the timeout passes with a failure latched, the future is failed here, so
                // the next get throws and the unwrapped cause is rethrown. If the writer has
                // already completed the future, that completion stands.
                return t.result.get(AWAIT_POLL_SECONDS, TimeUnit.SECONDS);
            }catch(TimeoutException ignore){
                Throwable th = this.failure.get();
                if (Objects.nonNull(th)) {
                    t.result.completeExceptionally(th);
                }
            }catch(InterruptedException ex){
                throw CommonException.build(ex);
            }catch(ExecutionException ex){
                throw CommonException.build(Objects.nonNull(ex.getCause())? ex.getCause(): ex);
            }
        }
    }

    /**
     * Does nothing unless a failure is latched. Otherwise it drains the ring, skips the poison and
     * fails every other task with the latched failure.
     */
    private void abortPending() {
        Throwable th = this.failure.get();
        if ( Objects.isNull( th)) {
            return;
        }
        PipeTask t;
        while (Objects.nonNull(t = this.ring.poll())) {
            if (t == this.poison) {
                continue;
            }
            recycleChunks(t);
            t.result.completeExceptionally(th);
        }
    }

    private void recycleChunks(PipeTask t) {
        Chunk c;
        while (Objects.nonNull(c = t.chunks.poll())) {
            recycle( c.data);
        }
    }

    private int chunkCount(long size) {
        // Ceiling division: 65536 bytes gives 1 chunk, 65537 gives 2, and 0 gives 0.
        return (int) ((size + CHUNK_SIZE - 1) / CHUNK_SIZE);
    }

    /**
     * Reuses a pooled array when one is available, otherwise allocates a new one.
     */
    private byte[] borrow() {
        byte[] b = this.pool.poll();
        if (Objects.nonNull(b)) {
            this.pooled.decrementAndGet();
            return b;
        }
        return new byte[CHUNK_SIZE];
    }

    private void recycle(byte[] b) {
        if (Objects.isNull(b) || b.length != CHUNK_SIZE) {
            return;
        }
        // The pool is capped at MAX_IN_FLIGHT_CHUNKS arrays; beyond that, arrays are left for the
        // garbage collector.
        if (this.pooled.get() < MAX_IN_FLIGHT_CHUNKS) {
            this.pool.offer(b);
            this.pooled.incrementAndGet();
        }
    }

    private void checkFailure() {
        Throwable th = this.failure.get();
        if (Objects.nonNull(th)) {
            throw CommonException.build(th);
        }
    }

    private void fail(Throwable throwable) {
        this.failure.compareAndSet(null, throwable);
    }

    private void stat(MeasureType mt, long from, Object size) {
        // Records the elapsed time both in the shared transporter statistics and in the session's
        // measure for the same type.
        ManagementStatistic.updateStatistic(ManagementStatistic.createStatistic(mt.name(), StatisticGroup.TRANSPORTER),
                DatetimeUtils.nowMillis() - from, size);
        this.sessionFactory.measure(mt).calcInteractionTime(from);
    }

    /**
     * A queued write. Direct tasks carry the stream, buffered tasks carry chunks. The future is
     * completed by the writer, or failed by await or abortPending.
     */
    static final class PipeTask {
        private final TarArchiveEntry entry;
        private final InputStream is;
        private final BlockingQueue<Chunk> chunks = new LinkedBlockingQueue<>();
        private final CompletableFuture<Long> result = new CompletableFuture<>();
        private PipeTask(TarArchiveEntry entry, InputStream is){
            this.entry = entry;
            this.is = is;
        }

    }

    /**
     * Only the first len bytes of data are valid; only the last chunk of a file can have len below
     * CHUNK_SIZE.
     */
    static final class Chunk {
        private final byte[] data;
        private final int len;
        private Chunk(byte[] data, int len){
            this.data = data;
            this.len = len;
        }
    }
}
