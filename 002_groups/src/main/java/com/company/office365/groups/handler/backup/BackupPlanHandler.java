package com.company.office365.groups.handler.backup;

import com.company.core.ApplicationContextProvider;
import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.BackupType;
import com.company.core.dao.model.data.Status;
import com.company.core.handler.AbstractVoidHandler;
import com.company.core.jdbc.TransactionalProvider;
import com.company.core.util.RepositoryUtil;
import com.company.office365.groups.dao.GroupDao;
import com.company.office365.groups.dao.model.GroupRow;
import com.company.office365.groups.dao.model.PlanRow;
import com.company.office365.groups.dao.model.TaskRow;
import com.company.office365.groups.data.GroupsSessionFactory;
import com.company.office365.groups.gate.model.Plan;
import com.company.office365.groups.gate.model.Task;
import com.company.office365.outlook.dao.OutlookDao;
import com.company.office365.outlook.util.OutlookUtil;
import com.company.office365.util.Office365Util;
import com.company.product.row.Row;
import com.company.product.util.RowUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Backs up the Planner plans of one group and the tasks of each plan into a backup point, in one
 * transaction. A plan refers to the group row that stands for the group in the point, and a task
 * to the row of its plan. On incremental backups a plan or task whose checksum matches the last
 * savepoint keeps its stored row; a changed one is saved as MODIFY, a new one as ACTIVE, and one
 * gone from the group as DELETE. The row ids referred to are part of the checksums, so the tasks
 * of a plan that is saved again are saved again under it.
 */
public class BackupPlanHandler extends AbstractVoidHandler<GroupsSessionFactory<?, ?>> {

    /**
     * External id, title, owner, created and group id.
     */
    public static final int[] PLAN_CHECKSUM_INDEXES = {PlanRow.EXTERNAL_ID_INDEX, PlanRow.TITLE_INDEX, PlanRow.OWNER_INDEX, PlanRow.CREATED_INDEX, PlanRow.GROUP_ID_INDEX};
    /**
     * External id, title, created, start, due, completed, percent complete and plan id.
     */
    public static final int[] TASK_CHECKSUM_INDEXES = {TaskRow.EXTERNAL_ID_INDEX, TaskRow.TITLE_INDEX, TaskRow.CREATED_INDEX, TaskRow.START_INDEX, TaskRow.DUE_INDEX, TaskRow.COMPLETED_INDEX, TaskRow.PERCENT_COMPLETE_INDEX, TaskRow.PLAN_ID_INDEX};

    private final PointRow pointRow;
    private final GroupRow groupRow;

    public BackupPlanHandler(PointRow pointRow, GroupRow groupRow) {
        this.pointRow = pointRow;
        this.groupRow = groupRow;
    }

    @Override
    protected void voidHandle() {
        TransactionalProvider.wrap(this::backupPlans, getSessionFactory());
    }

    private void backupPlans() {
        // An unchanged group keeps its row of an earlier point, so the row is read back.
        String groupId = getSessionFactory().getDaoFactory().getGroupDao()
                .getRecursiveFull(pointRow, GroupDao.EMPTY_CRITERIA).get(0).getId();
        List<PlanRow> planRows = new ArrayList<>();
        for (Plan plan : Office365Util.listAll(getSessionFactory().getGateFactory().getPlanGate(),
                Office365Util.createCriteriaV1(String.join("/", "groups", groupRow.getExternalId(), "planner", "plans")))) {
            PlanRow planRow = ApplicationContextProvider.getConversionService().convert(plan, PlanRow.class);
            planRow.setGroupId(groupId);
            planRows.add(planRow);
        }
        Map<String, String> planIds = save(getSessionFactory().getDaoFactory().getPlanDao(), planRows,
                PlanRow.POINT_ID_INDEX, PlanRow.CHECKSUM_INDEX, PlanRow.STATUS_INDEX, PLAN_CHECKSUM_INDEXES, "plans");

        List<TaskRow> taskRows = new ArrayList<>();
        for (Map.Entry<String, String> planId : planIds.entrySet()) {
            for (Task task : Office365Util.listAll(getSessionFactory().getGateFactory().getTaskGate(),
                    Office365Util.createCriteriaV1(String.join("/", "planner", "plans", planId.getKey(), "tasks")))) {
                TaskRow taskRow = ApplicationContextProvider.getConversionService().convert(task, TaskRow.class);
                taskRow.setPlanId(planId.getValue());
                taskRows.add(taskRow);
            }
        }
        save(getSessionFactory().getDaoFactory().getTaskDao(), taskRows,
                TaskRow.POINT_ID_INDEX, TaskRow.CHECKSUM_INDEX, TaskRow.STATUS_INDEX, TASK_CHECKSUM_INDEXES, "tasks");
    }

    /**
     * Saves the rows that are new or changed since the last savepoint and writes the ones gone
     * since then as DELETE. Returns, for each external id, the id of the row that stands for it in
     * this point.
     */
    private <R extends Row> Map<String, String> save(OutlookDao<R> dao, List<R> rows, int pointIdIndex,
                                                     int checksumIndex, int statusIndex, int[] checksumIndexes, String type) {
        RepositoryUtil.preparePreviousBackups(getSessionFactory(), pointRow, dao);
        Map<String, String> ids = new HashMap<>();
        for (R row : rows) {
            row.setColumnValue(pointIdIndex, pointRow.getId());
            row.setColumnValue(statusIndex, Status.ACTIVE);
            row.generateId(getSessionFactory());
            row.setColumnValue(checksumIndex, RowUtils.checksum(row, checksumIndexes));
            ids.put(row.getColumnValue(1), row.getColumnValue(0));
        }
        if (Objects.equals(BackupType.INCREMENTAL, pointRow.getType()) && !rows.isEmpty()) {
            List<R> existRows = dao.getTempLastSavepoint(new ArrayList<>(ids.keySet()));
            existRows.stream().filter(n -> RowUtils.contains(rows, n, checksumIndex))
                    .forEach(n -> ids.put(n.getColumnValue(1), n.getColumnValue(0)));
            rows.removeIf(n -> RowUtils.contains(existRows, n, checksumIndex));
            rows.stream().filter(n -> RowUtils.contains(existRows, n, 1)).forEach(n -> n.setColumnValue(statusIndex, Status.MODIFY));
            dao.deleteTempLastSavepoint(existRows.stream().map(n -> n.<String>getColumnValue(0)).collect(Collectors.toList()));
        }
        getSessionFactory().info("Save \"{}\" {}!", dao.saveTotal(rows), type);
        OutlookUtil.writeRemainingAsDeleted(getSessionFactory(), pointRow, dao, 0, row -> {
            row.generateId(getSessionFactory());
            row.setColumnValue(pointIdIndex, pointRow.getId());
            row.setColumnValue(statusIndex, Status.DELETE);
        }, type);
        return ids;
    }

}
