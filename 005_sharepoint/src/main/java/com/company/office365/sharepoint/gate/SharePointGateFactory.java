/*
 * The gates of one SharePoint session: the OneDrive and Outlook gates plus the SharePoint Graph
 * and REST gates. Each gate is made once per session; the Spring-made gates are bound to the
 * session and have their field sets filled when made.
 */
package com.company.office365.sharepoint.gate;

import com.company.core.ApplicationContextProvider;
import com.company.core.data.SessionFactory;
import com.company.office365.onedrive.gate.OneDriveGateFactory;
import com.company.office365.outlook.gate.Office365Gate;
import com.company.office365.sharepoint.dao.model.SharePointListItemAttachmentRow;
import com.company.office365.sharepoint.dao.model.SharePointListItemCommentRow;
import com.company.office365.sharepoint.data.SharePointListItemAttachmentDescriptor;
import com.company.office365.sharepoint.data.SharePointListItemCommentDescriptor;
import com.company.office365.sharepoint.data.SharePointSessionFactory;
import com.company.office365.sharepoint.gate.impl.BaseSharePointApiGate;
import com.company.office365.sharepoint.gate.impl.GraphListColumnGateImpl;
import com.company.office365.sharepoint.gate.impl.GraphListContentTypeGateImpl;
import com.company.office365.sharepoint.gate.impl.GraphListGateImpl;
import com.company.office365.sharepoint.gate.impl.GraphListItemGateImpl;
import com.company.office365.sharepoint.gate.impl.GraphSiteGateImpl;
import com.company.office365.sharepoint.gate.impl.SharePointApiAccessTokenGateImpl;
import com.company.office365.sharepoint.gate.impl.SharePointApiGateImpl;
import com.company.office365.sharepoint.gate.impl.SharePointApiXRequestDigestGateImpl;
import com.company.office365.sharepoint.gate.impl.SharePointListColumnGateImpl;
import com.company.office365.sharepoint.gate.impl.SharePointListContentTypeGateImpl;
import com.company.office365.sharepoint.gate.impl.SharePointListGateImpl;
import com.company.office365.sharepoint.gate.impl.SharePointListItemAttachmentGateImpl;
import com.company.office365.sharepoint.gate.impl.SharePointListItemCommentGateImpl;
import com.company.office365.sharepoint.gate.impl.SharePointListItemGateImpl;
import com.company.office365.sharepoint.gate.impl.SharePointListViewGateImpl;
import com.company.office365.sharepoint.gate.impl.SharePointSiteDriveGateImpl;
import com.company.office365.sharepoint.gate.impl.SharePointSiteGateImpl;
import com.microsoft.graph.models.extensions.Site;

/**
 * Adds the SharePoint gates to the OneDrive factory; each getter passes getGate a key class and a
 * function that builds the gate from the session factory, either through bind for Spring-made
 * gates that need the session or by direct construction.
 */
public class SharePointGateFactory extends OneDriveGateFactory {

    public SharePointGateFactory(SessionFactory<?, ?> sessionFactory) {
        super(sessionFactory);
    }

    /**
     * One per session: the flag that forces a new access token lives in it.
     */
    public SharePointApiGate getSharePointApiGate() {
        // Bound to the session but without field sets, since it is not passed through
        // initFieldSets.
        return getGate(SharePointApiGate.class, sessionFactory -> bind(SharePointApiGateImpl.class, sessionFactory));
    }

    public SharePointApiAccessTokenGate getSharePointApiAccessTokenGate() {
        // The session factory argument is ignored, so this gate is built without the session.
        return getGate(SharePointApiAccessTokenGate.class, sessionFactory -> new SharePointApiAccessTokenGateImpl());
    }

    public SharePointApiXRequestDigestGate getSharePointApiXRequestDigestGate() {
        // Built by its constructor from the session factory, not from the Spring context.
        return getGate(SharePointApiXRequestDigestGate.class, SharePointApiXRequestDigestGateImpl::new);
    }

    public SharePointSiteGate getSharePointSiteGate() {
        // A Spring bean bound to the session, then initFieldSets fills its select and expand sets
        // before the gate is returned to getGate; the list, column, content type and item gates
        // follow the same path.
        return getGate(SharePointSiteGate.class, sessionFactory -> initFieldSets(bind(SharePointSiteGateImpl.class, sessionFactory)));
    }

    public Office365Gate<Site> getGraphSiteGate() {
        // Keyed by the implementation class itself rather than an interface, as are the Graph list
        // and content type gates.
        return getGate(GraphSiteGateImpl.class, GraphSiteGateImpl::new);
    }

    public SharePointListGate getSharePointListGate() {
        return getGate(SharePointListGate.class, sessionFactory -> initFieldSets(bind(SharePointListGateImpl.class, sessionFactory)));
    }

    public GraphListGateImpl getGraphListGate() {
        return getGate(GraphListGateImpl.class, GraphListGateImpl::new);
    }

    public SharePointListColumnGate getSharePointListColumnGate() {
        return getGate(SharePointListColumnGate.class, sessionFactory -> initFieldSets(bind(SharePointListColumnGateImpl.class, sessionFactory)));
    }

    public GraphListColumnGate getGraphListColumnGate() {
        return getGate(GraphListColumnGate.class, GraphListColumnGateImpl::new);
    }

    public SharePointListContentTypeGate getSharePointListContentTypeGate() {
        return getGate(SharePointListContentTypeGate.class, sessionFactory -> initFieldSets(bind(SharePointListContentTypeGateImpl.class, sessionFactory)));
    }

    public GraphListContentTypeGateImpl getGraphListContentTypeGate() {
        return getGate(GraphListContentTypeGateImpl.class, GraphListContentTypeGateImpl::new);
    }

    public SharePointListItemGate getSharePointListItemGate() {
        return getGate(SharePointListItemGate.class, sessionFactory -> initFieldSets(bind(SharePointListItemGateImpl.class, sessionFactory)));
    }

    public GraphListItemGate getGraphListItemGate() {
        return getGate(GraphListItemGate.class,
                sessionFactory -> new GraphListItemGateImpl((SharePointSessionFactory<?, ?>) sessionFactory));
    }

    public SharePointListItemAdditionalDataGate<SharePointListItemAttachmentDescriptor, SharePointListItemAttachmentRow> getSharePointListItemAttachmentGate() {
        // The attachment, comment and view gates are bound but do not go through initFieldSets.
        return getGate(SharePointListItemAttachmentGateImpl.class, sessionFactory -> bind(SharePointListItemAttachmentGateImpl.class, sessionFactory));
    }

    public SharePointListItemAdditionalDataGate<SharePointListItemCommentDescriptor, SharePointListItemCommentRow> getSharePointListItemCommentGate() {
        return getGate(SharePointListItemCommentGateImpl.class, sessionFactory -> bind(SharePointListItemCommentGateImpl.class, sessionFactory));
    }

    public SharePointListViewGateImpl getSharePointListViewGate() {
        return getGate(SharePointListViewGateImpl.class, sessionFactory -> bind(SharePointListViewGateImpl.class, sessionFactory));
    }

    public SharePointSiteDriveGate getSharePointSiteDriveGate() {
        // Wraps the drive gate from the inherited getDriveGate rather than building a drive gate
        // of its own.
        return getGate(SharePointSiteDriveGate.class, sessionFactory -> new SharePointSiteDriveGateImpl(getDriveGate()));
    }

    /**
     * A new gate of the Spring-made class, bound to the session.
     */
    private static <G extends BaseSharePointApiGate> G bind(Class<G> clazz, SessionFactory<?, ?> sessionFactory) {
        // The bean is taken from the context first and only then given the session through init,
        // so the gate is returned already bound.
        G gate = ApplicationContextProvider.getBean(clazz);
        gate.init(sessionFactory);
        return gate;
    }

    /**
     * Returns its argument so the call can be chained inside a getGate lambda.
     */
    private static <G extends SharePointDataGate<?, ?>> G initFieldSets(G gate) {
        gate.initFieldSets();
        return gate;
    }
}
