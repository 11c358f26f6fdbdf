/*
 * Consumes processed holders from a shared queue on its own thread and passes each one to the
 * subclass's save method. The loop exits only when a poll returns nothing and the shared finished
 * flag is set, so holders already queued are drained first.
 */
package com.company.office365.outlook.handler.backup.worker;

import com.company.core.process.ProcessHolder;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.product.row.Row;
import com.company.product.util.QueueUtils;

import java.util.Objects;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class OidSaver<T, R extends Row> implements Runnable {
    private OutlookSessionFactory<?, ?> sessionFactory;
    private BlockingQueue<ProcessHolder<R, T>> holders;
    private AtomicBoolean finished;

    public OidSaver(OutlookSessionFactory<?, ?> sessionFactory, BlockingQueue<ProcessHolder<R, T>> holders,
                    AtomicBoolean finished) {
        this.sessionFactory = sessionFactory;
        this.holders = holders;
        this.finished = finished;
    }


    @Override
    public void run() {

        while (true) {

            try {
                ProcessHolder<R, T> holder = QueueUtils.longPoll(holders);

                if (Objects.isNull(holder)) {
                    if (finished.get() && holders.isEmpty()) {
                        break;
                    } else {
                        continue;
                    }
                }

                save(holder);


            } catch (Throwable th) {
                // Any throwable from polling or saving is registered with the session and the loop
                // keeps running, so one failed item does not stop the saver.
                sessionFactory.registerError(th);
            }

        }

    }

    /**
     * Persists one holder; anything it throws is caught and registered by run.
     */
    protected abstract void save(ProcessHolder<R, T> holder);

}
