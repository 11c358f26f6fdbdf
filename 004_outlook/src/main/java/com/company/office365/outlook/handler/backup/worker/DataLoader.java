/*
 * Abstract batch loader for Outlook sessions whose only added behaviour is a default pack size;
 * the batching itself comes from AbstractBatchLoader and the loading work from subclasses.
 */
package com.company.office365.outlook.handler.backup.worker;

import com.company.core.data.GateCriteria;
import com.company.core.process.ProcessHolder;
import com.company.office365.outlook.data.OutlookSessionFactory;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.lang3.tuple.Pair;

public abstract class DataLoader<I, R, S extends OutlookSessionFactory<?, ?>>
        extends AbstractBatchLoader<I, R, S> {

    /**
     * Used by the four-argument constructor, which delegates to the five-argument one with a pack
     * size of 3.
     */
    private static final int DEFAULT_PACK_SIZE = 3;

    public DataLoader(GateCriteria batchCriteria, S sessionFactory, BlockingQueue<ProcessHolder<Pair<GateCriteria, R>, I>> inputQueue, AtomicBoolean finished) {
        this(batchCriteria, sessionFactory, inputQueue, finished, DEFAULT_PACK_SIZE);
    }

    public DataLoader(GateCriteria batchCriteria, S sessionFactory,
                      BlockingQueue<ProcessHolder<Pair<GateCriteria, R>, I>> inputQueue, AtomicBoolean finished, int packSize) {
        super(batchCriteria, sessionFactory, inputQueue, finished, packSize);
    }
}
