/*
 * Hands out typed gates for groups, conversation threads, posts, and Planner plans, buckets and
 * tasks, on top of the OneDrive and Outlook gates it inherits. Each getter passes the inherited
 * getGate a pair: the implementation class and that class's constructor, which takes the session
 * factory. How and when an instance is built is left to getGate.
 */
package com.company.office365.groups.gate;

import com.company.core.data.SessionFactory;
import com.company.office365.groups.gate.impl.BucketGateImpl;
import com.company.office365.groups.gate.impl.ConversationThreadGateImpl;
import com.company.office365.groups.gate.impl.GroupGateImpl;
import com.company.office365.groups.gate.impl.PlanGateImpl;
import com.company.office365.groups.gate.impl.PostGateImpl;
import com.company.office365.groups.gate.impl.TaskGateImpl;
import com.company.office365.groups.gate.model.Bucket;
import com.company.office365.groups.gate.model.ConversationThread;
import com.company.office365.groups.gate.model.Group;
import com.company.office365.groups.gate.model.Plan;
import com.company.office365.groups.gate.model.Post;
import com.company.office365.groups.gate.model.Task;
import com.company.office365.onedrive.gate.OneDriveGateFactory;
import com.company.office365.outlook.gate.Office365Gate;

/**
 * OneDrive and Outlook gates plus the group, conversation and Planner gates of one session.
 */
public class GroupsGateFactory extends OneDriveGateFactory {

    /**
     * The session factory goes to the inherited factory, and every gate constructor here takes the
     * same SessionFactory type.
     */
    public GroupsGateFactory(SessionFactory<?, ?> sessionFactory) {
        super(sessionFactory);
    }

    /**
     * To add a gate, add a model class, an AbstractOffice365Gate subclass for it and a getter of
     * this form.
     */
    public Office365Gate<Group> getGroupGate() {
        return getGate(GroupGateImpl.class, GroupGateImpl::new);
    }

    public Office365Gate<ConversationThread> getConversationThreadGate() {
        return getGate(ConversationThreadGateImpl.class, ConversationThreadGateImpl::new);
    }

    public Office365Gate<Post> getPostGate() {
        return getGate(PostGateImpl.class, PostGateImpl::new);
    }

    public Office365Gate<Plan> getPlanGate() {
        return getGate(PlanGateImpl.class, PlanGateImpl::new);
    }

    public Office365Gate<Bucket> getBucketGate() {
        return getGate(BucketGateImpl.class, BucketGateImpl::new);
    }

    public Office365Gate<Task> getTaskGate() {
        return getGate(TaskGateImpl.class, TaskGateImpl::new);
    }

}
