/*
 * Restores one backed-up Planner task into a target group in two steps. First getTargetPlanId
 * resolves the plan id, then voidHandle posts the task to planner/tasks with that id. Plan
 * resolution first checks the session factory's cache. On a miss it lists the group's plans and
 * matches them by title, creating a plan only when none matches. The resolved id is cached under a
 * key built from the path and the plan row id, and each lookup runs while holding the session
 * factory's lock.
 */
package com.company.office365.groups.handler.recovery;

import com.company.core.ApplicationContextProvider;
import com.company.core.data.BodyFormat;
import com.company.core.handler.AbstractVoidHandler;
import com.company.office365.groups.dao.model.PlanRow;
import com.company.office365.groups.dao.model.TaskRow;
import com.company.office365.groups.data.GroupsSessionFactory;
import com.company.office365.groups.gate.model.Plan;
import com.company.office365.groups.gate.model.Task;
import com.company.office365.util.Office365Util;
import com.company.product.exception.CommonException;

import java.sql.Timestamp;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Restores one Planner task into the plan of the target group (path "groups/{id}") that has the
 * backed-up plan's title; the plan is created when the group has none, and its id is kept in the
 * session for the following tasks of the same plan.
 */
public class RecoveryPlanTaskHandler extends AbstractVoidHandler<GroupsSessionFactory<?, ?>> {

    /**
     * Prefix of the session-cache keys for resolved plan ids. A full key reads prefix + path + "/"
     * + plan row id, for example "RecoveryPlanTaskHandler.plan:groups/abc/P1".
     */
    private static final String PLAN_CACHE_KEY_PREFIX = "RecoveryPlanTaskHandler.plan:";

    /**
     * Graph path of the target group. It is listed under for plans, its last segment becomes a new
     * plan's owner, and it is part of the cache key.
     */
    private final String path;
    /**
     * May be null. voidHandle then fails before any Graph call is made.
     */
    private final PlanRow planRow;
    private final TaskRow taskRow;

    public RecoveryPlanTaskHandler(String path, PlanRow planRow, TaskRow taskRow) {
        this.path = path;
        this.planRow = planRow;
        this.taskRow = taskRow;
    }

    @Override
    protected void voidHandle() {
        // Checked first, so a task without a plan row fails with its title in the message, and no
        // plan or task is created.
        if (Objects.isNull(planRow)) {
            throw CommonException.build("Plan of task \"%s\" not found", taskRow.getTitle());
        }
        Map<String, Object> body = new LinkedHashMap<>();
        // Resolved before the task is built, because getTargetPlanId may have to create the plan
        // that the task is posted into.
        body.put("planId", getTargetPlanId());
        body.put("title", ApplicationContextProvider.getConversionService().convert(taskRow, Task.class).getTitle());
        // putDate leaves out a null date entirely rather than sending a null field.
        putDate(body, "startDateTime", taskRow.getStart());
        putDate(body, "dueDateTime", taskRow.getDue());
        if (Objects.nonNull(taskRow.getPercentComplete())) {
            body.put("percentComplete", taskRow.getPercentComplete());
        }
        // The body carries only planId, title, the two dates and percentComplete, in that
        // insertion order.
        Task task = getSessionFactory().getGateFactory().getTaskGate()
                .create(Office365Util.createCriteriaV1("planner/tasks").setBody(body, BodyFormat.OBJECT));
        getSessionFactory().info("Restored task \"{}\" => \"{}\" in plan \"{}\"", taskRow.getTitle(), task.getId(), planRow.getTitle());
    }

    /**
     * Plans of one target group are looked up and created one at a time.
     */
    private String getTargetPlanId() {
        // Keyed by path and plan row id, so the same backed-up plan restored into two groups gets
        // two entries.
        String key = PLAN_CACHE_KEY_PREFIX + path + "/" + planRow.getId();
        // Locking the shared session factory serialises lookup and creation across handlers.
        // Without it, two tasks of the same new plan could both miss and create two plans. It also
        // means plans of different groups wait on each other.
        synchronized (getSessionFactory()) {
            String planId = getSessionFactory().peekCachedValue(key);
            if (Objects.nonNull(planId)) {
                return planId;
            }
            List<Plan> plans = getSessionFactory().getGateFactory().getPlanGate()
                    .list(Office365Util.createCriteriaV1(String.join("/", path, "planner", "plans")));
            // The first listed plan with an equal title wins. Objects.equals lets a null title
            // match a null title.
            Plan target = plans.stream().filter(n -> Objects.equals(n.getTitle(), planRow.getTitle())).findFirst().orElse(null);
            if (Objects.isNull(target)) {
                Plan plan = ApplicationContextProvider.getConversionService().convert(planRow, Plan.class);
                // The owner is the group id after the last '/', so "groups/abc" gives "abc". A
                // path without '/' gives -1 + 1 = 0, so the whole path is used.
                plan.setOwner(path.substring(path.lastIndexOf('/') + 1));
                target = getSessionFactory().getGateFactory().getPlanGate()
                        .create(Office365Util.createCriteriaV1("planner/plans").setBody(plan, BodyFormat.OBJECT));
                getSessionFactory().info("Created plan \"{}\" => \"{}\"", planRow.getTitle(), target.getId());
            }
            // Both a found plan and a created plan are cached, so later tasks of this plan skip
            // the list call.
            getSessionFactory().putCachedValue(key, target.getId());
            return target.getId();
        }
    }

    /**
     * Instant.toString renders ISO-8601 in UTC with a trailing Z, the form the body sends for
     * Graph date fields.
     */
    private static void putDate(Map<String, Object> body, String name, Timestamp value) {
        if (Objects.nonNull(value)) {
            body.put(name, value.toInstant().toString());
        }
    }
}
