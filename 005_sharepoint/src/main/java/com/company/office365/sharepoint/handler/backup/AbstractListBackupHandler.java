/*
 * Backs up the items of one parent (the lists of a site, the items of a list, ...) page by page:
 * each item is turned into a row and stamped with its master external ids and checksum. On an
 * incremental point the rows are compared with the parent points' last rows: an unchanged item
 * keeps its old row, a changed one is saved as MODIFY, a new one as ACTIVE, and the old rows left
 * over are the deleted items. The per-item follow-up (postBackupItemData) runs in parallel when
 * the page is large enough. One instance serves several threads, so the per-parent state is kept
 * per thread.
 */
package com.company.office365.sharepoint.handler.backup;

import com.company.core.ApplicationContextProvider;
import com.company.core.dao.IncrementalBackupDao;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.BackupType;
import com.company.core.dao.model.data.Status;
import com.company.core.data.SessionFactory;
import com.company.core.gate.ItemGate;
import com.company.core.handler.AbstractBackupHandler;
import com.company.core.handler.AbstractHandler;
import com.company.core.jdbc.TempTableConnection;
import com.company.core.util.SessionUtil;
import com.company.office365.sharepoint.gate.SharePointDataGate;
import com.company.product.exception.CommonException;
import com.company.product.row.IndexDefinition;
import com.company.product.row.Row;
import com.company.product.util.RowUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.function.Function;
import java.util.stream.Collectors;

public abstract class AbstractListBackupHandler<T, R extends Row, S extends SessionFactory<?, ?>> extends AbstractHandler<Void, S> {

    protected PointRow pointRow;
    private AbstractBackupHandler<?, ?, ?> parentBackupHandler;
    private final ThreadLocal<String[]> dataIds = new ThreadLocal<>();
    private final ThreadLocal<Map<String, String>> masterExternalIds = new ThreadLocal<>();

    /**
     * The row pair of one item of a page; an unchanged item carries its previous row and is not
     * saved again.
     */
    public class ItemAndRow {

        private final T item;
        private R row;
        private boolean needToSave = true;

        public ItemAndRow(T item, R row) {
            this.item = item;
            this.row = row;
        }

        public T getItem() {
            return item;
        }

        public R getRow() {
            return row;
        }

        public boolean isNeedToSave() {
            return needToSave;
        }
    }

    protected abstract IncrementalBackupDao<R> getIncrementalBackupDao();

    protected abstract ItemGate<T> getItemGate();

    protected abstract int[] getCheckSumIndexes();

    protected abstract Class<R> getRowClass();

    /**
     * dataIds are handed to the item gate and name the parent, for example the site and list id.
     */
    public void init(AbstractBackupHandler<?, ?, ?> parentBackupHandler, S sessionFactory, PointRow pointRow, String... dataIds) {
        super.init(sessionFactory);
        this.parentBackupHandler = parentBackupHandler;
        this.pointRow = pointRow;
        this.dataIds.set(dataIds);
        this.masterExternalIds.set(new LinkedHashMap<>());
    }

    public AbstractBackupHandler<?, ?, ?> getParentBackupHandler() {
        return parentBackupHandler;
    }

    /**
     * A column every row of this parent carries (for example ExternalListId), also used to pick
     * the previous rows of the parent.
     */
    protected void addMasterExternalId(String columnName, String value) {
        masterExternalIds.get().put(columnName, value);
    }

    protected boolean isIncremental() {
        return Objects.equals(BackupType.INCREMENTAL, pointRow.getType());
    }

    @Override
    protected Void doHandle() {
        String[] ids = dataIds.get();
        ItemGate<T> itemGate = null;
        // The temporary table of the previous rows lives on one connection of its own (SaaS).
        try (TempTableConnection ignored = isIncremental()
                ? TempTableConnection.open(getSessionFactory(), getIncrementalBackupDao()) : null) {
            preProcessItems(ids);
            if (isIncremental()) {
                getIncrementalBackupDao().copyLastSavepointIntoTemp(getSessionFactory(), pointRow,
                        getIncrementalBackupDao().getEmptyRow().newInstance(), masterExternalIds.get());
            }
            itemGate = getItemGate();
            List<T> items = itemGate.getFirstItemPart(false, ids);
            while (Objects.nonNull(items)) {
                backupItems(items);
                items = itemGate.getNextItemPart();
            }
            if (isIncremental()) {
                markDeleted();
            }
        } finally {
            if (itemGate instanceof SharePointDataGate<?, ?> dataGate) {
                dataGate.removeThreadLocalData();
            }
            removeThreadLocalData();
        }
        return null;
    }

    private void backupItems(List<T> items) {
        List<ItemAndRow> itemAndRows = new ArrayList<>();
        for (T item : items) {
            T preparedItem = preBackupItemData(getSessionFactory(), pointRow, item);
            if (Objects.isNull(preparedItem)) {
                continue;
            }
            R row = ApplicationContextProvider.getConversionService().convert(preparedItem, getRowClass());
            setMasterExternalIds(row);
            setRowFields(row);
            row.setColumnValue(IndexDefinition.CHECKSUM, calcChecksum(row, getCheckSumIndexes()));
            itemAndRows.add(new ItemAndRow(preparedItem, row));
        }

        if (isIncremental() && !itemAndRows.isEmpty()) {
            compareWithLastSavepoint(itemAndRows);
        }

        List<ItemAndRow> newItemAndRows = itemAndRows.stream().filter(ItemAndRow::isNeedToSave).collect(Collectors.toList());
        if (!newItemAndRows.isEmpty()) {
            getIncrementalBackupDao().save(newItemAndRows.stream().map(ItemAndRow::getRow).collect(Collectors.toList()));
            for (ItemAndRow itemAndRow : newItemAndRows) {
                long size = getItemAndRowSize(itemAndRow);
                getSessionFactory().getTotalSize().addAndGet(size);
                getSessionFactory().getProcessedSize().addAndGet(size);
                afterRowSaveAction(pointRow, itemAndRow.getItem(), itemAndRow.getRow());
            }
        }
        notifyDetailedInfoProcessed(itemAndRows);
        notifyDetailedInfoSaved(newItemAndRows);

        prePostBackupItemsAction(itemAndRows);
        runAll(itemAndRows.stream()
                .<Runnable>map(itemAndRow -> () -> postBackupItemData(getSessionFactory(), pointRow, itemAndRow))
                .collect(Collectors.toList()));
    }

    /**
     * Pairs each item with the previous row of the same external object: an equal checksum keeps
     * the previous row, another one makes the new row a MODIFY. The previous rows found are taken
     * out of the deletion candidates.
     */
    private void compareWithLastSavepoint(List<ItemAndRow> itemAndRows) {
        List<R> existingRows = getIncrementalBackupDao().getTempLastSavepoint(itemAndRows.stream()
                .map(itemAndRow -> itemAndRow.getRow().getStringColumnValue(IndexDefinition.EXTERNAL_ID))
                .distinct()
                .collect(Collectors.toList()));
        Map<String, R> existingRowsByExternalId = existingRows.stream()
                .collect(Collectors.toMap(row -> row.getStringColumnValue(IndexDefinition.EXTERNAL_ID), Function.identity(),
                        (first, second) -> second));
        for (ItemAndRow itemAndRow : itemAndRows) {
            R existingRow = existingRowsByExternalId.get(itemAndRow.getRow().getStringColumnValue(IndexDefinition.EXTERNAL_ID));
            if (Objects.isNull(existingRow)) {
                continue;
            }
            if (Objects.equals(existingRow.getStringColumnValue(IndexDefinition.CHECKSUM),
                    itemAndRow.getRow().getStringColumnValue(IndexDefinition.CHECKSUM))) {
                itemAndRow.row = existingRow;
                itemAndRow.needToSave = false;
            } else {
                itemAndRow.getRow().setColumnValue(IndexDefinition.STATUS, Status.MODIFY);
            }
        }
        getIncrementalBackupDao().deleteTempLastSavepoint(existingRows.stream()
                .map(row -> row.getStringColumnValue(IndexDefinition.INTERNAL_ID))
                .collect(Collectors.toList()));
    }

    /**
     * Runs the jobs one by one, or on up to getMaxThreadCount threads when there are at least
     * getMinItemCountToBeParalleled of them; the first failure is thrown after all have ended.
     */
    private void runAll(List<Runnable> jobs) {
        int maxThreadCount = getMaxThreadCount();
        if (maxThreadCount <= 1 || jobs.size() < Math.max(getMinItemCountToBeParalleled(), 2)) {
            jobs.forEach(Runnable::run);
            return;
        }
        Semaphore slots = new Semaphore(maxThreadCount);
        List<Future<?>> futures = new ArrayList<>();
        try {
            for (Runnable job : jobs) {
                getSessionFactory().isAborted();
                slots.acquire();
                futures.add(SessionUtil.async(() -> {
                    try {
                        job.run();
                    } finally {
                        slots.release();
                    }
                }, getClass().getSimpleName()));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw CommonException.build(e);
        }
        Throwable failure = null;
        for (Future<?> future : futures) {
            try {
                future.get();
            } catch (ExecutionException e) {
                failure = Objects.isNull(failure) ? e.getCause() : failure;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                failure = Objects.isNull(failure) ? e : failure;
            }
        }
        if (Objects.nonNull(failure)) {
            throw CommonException.cast(failure);
        }
    }

    protected void preProcessItems(String[] dataIds) {
    }

    protected T preBackupItemData(S sessionFactory, PointRow pointRow, T item) {
        return item;
    }

    protected void postBackupItemData(S sessionFactory, PointRow pointRow, ItemAndRow itemAndRow) {
    }

    protected void prePostBackupItemsAction(List<ItemAndRow> itemAndRows) {
    }

    protected void afterRowSaveAction(PointRow pointRow, T item, R row) {
    }

    /**
     * Puts the master external ids into the row's columns of the same names.
     */
    protected void setMasterExternalIds(R row) {
        String[] columnNames = row.getColumnNames();
        masterExternalIds.get().forEach((columnName, value) -> {
            for (int index = 0; index < columnNames.length; index++) {
                if (Objects.equals(columnNames[index], columnName)) {
                    row.setColumnValue(index, value);
                }
            }
        });
    }

    /**
     * A new row gets its id and the ACTIVE status.
     */
    protected void setRowFields(R row) {
        row.generateId(getSessionFactory());
        row.setColumnValue(IndexDefinition.STATUS, Status.ACTIVE);
    }

    protected String calcChecksum(R row, int[] checkSumIndexes) {
        return RowUtils.checksum(row, checkSumIndexes);
    }

    protected long getItemAndRowSize(ItemAndRow itemAndRow) {
        return 0L;
    }

    /**
     * Rows found unchanged without their items; the base never reports any.
     */
    protected void notifyDetailedInfoProcessedRow(List<R> existingRows) {
    }

    protected void notifyDetailedInfoProcessed(List<ItemAndRow> existingRows) {
    }

    protected void notifyDetailedInfoSaved(List<ItemAndRow> newItemAndRows) {
    }

    /**
     * Saves the previous rows no item matched as DELETE rows of this point.
     */
    protected void markDeleted() {
        List<R> rows;
        while (!(rows = getIncrementalBackupDao().getDeleted()).isEmpty()) {
            getIncrementalBackupDao().deleteTempLastSavepoint(rows.stream()
                    .map(row -> row.getStringColumnValue(IndexDefinition.INTERNAL_ID))
                    .collect(Collectors.toList()));
            for (R row : rows) {
                row.generateId(getSessionFactory());
                row.setColumnValue(IndexDefinition.POINT_ID, pointRow.getId());
                row.setColumnValue(IndexDefinition.STATUS, Status.DELETE);
            }
            getIncrementalBackupDao().save(rows);
        }
    }

    protected int getMaxThreadCount() {
        return 1;
    }

    protected int getMinItemCountToBeParalleled() {
        return Integer.MAX_VALUE;
    }

    protected void removeThreadLocalData() {
        dataIds.remove();
        masterExternalIds.remove();
    }
}
