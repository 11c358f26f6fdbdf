/*
 * Routes every tar entry that the base provider writes through a PipeRingBuffer bound to the same
 * output stream, so one writer thread writes all entries in order. Each write blocks until its
 * entry is written. close drains that buffer, which also closes the stream.
 */
package com.company.core.data;

import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;

import java.io.InputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;

public class RingBufferPipeProvider extends PipeProvider {
    private final PipeRingBuffer ringBuffer;

    public RingBufferPipeProvider(String id, TarArchiveOutputStream os, SessionFactory<?, ?> sessionFactory,
                          PrimaryProtocol.Request.FoldersPair folderPair) {
        super(id, os, sessionFactory, folderPair);
        this.ringBuffer = new PipeRingBuffer(os, sessionFactory);
    }

    @Override
    protected long write(TarArchiveEntry entry, InputStream is) {
        return this.ringBuffer.submit(entry, is);
    }

    @Override
    public void close() {
        this.ringBuffer.close();
    }
}
