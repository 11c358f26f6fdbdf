/*
 * Builds the folder tree shown for one recovery point. voidHandle loads the savepoint's point row
 * and every user stored under it, and getResult turns each user into a mailbox whose top level
 * holds one synthetic folder per content type; the results go into the session status.
 * getFakeFolder creates each synthetic parent and rewires the stored root rows under it, and
 * getSubFolders then renders the tree by following parent ids. Synthetic parents must be attached
 * before rendering, because rendering starts from rows whose parent id is empty.
 */
package com.company.office365.outlook.handler;

import com.company.core.dao.model.PointRow;
import com.company.core.dao.model.data.Status;
import com.company.core.handler.VoidHandler;
import com.company.core.util.ProtobufUtil;
import com.company.office365.outlook.dao.UserDao;
import com.company.office365.outlook.dao.model.FolderRow;
import com.company.office365.outlook.dao.model.UserRow;
import com.company.office365.outlook.dao.model.data.FolderType;
import com.company.office365.outlook.data.OutlookSessionFactory;
import com.company.office365.outlook.util.OutlookUtil;
import com.company.product.dao.data.Condition;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.exception.CommonException;
import com.company.product.util.StringUtils;
import com.ralvidex.nbr.controller.remote.protocol.OlrProtocol;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

public class OpenHandler extends VoidHandler<OutlookSessionFactory<?, ?>> {

    @Override
    protected void voidHandle() {
        // The savepoint comes from the session's request, so every user and folder read below
        // belongs to this one point row.
        var recoveryPointPoint = ProtobufUtil.getSourceSavepoint(getSessionFactory());
        var savepointId = recoveryPointPoint.getId();

        var pointDao = getSessionFactory().getDaoFactory()
                .getPointDao();
        var pointRow = pointDao.get(savepointId);

        var userDao = getSessionFactory().getDaoFactory()
                .getUserDao();
        // With the empty criteria every user of the point is returned, and each one yields one
        // mailbox, in list order.
        List<UserRow> userRows = userDao.getRecursiveFull(pointRow, UserDao.EMPTY_CRITERIA);

        PrimaryProtocol.Status.OlrResults.Builder olrResultsBuilder = PrimaryProtocol.Status.OlrResults.newBuilder();

        for (var userRow : userRows) {
            OlrProtocol.ExchangeMailbox.Builder exchangeMailboxBuilder = getResult(getSessionFactory(), pointRow, userRow);

            OutlookUtil.wrapFakeFolder(exchangeMailboxBuilder);
            olrResultsBuilder.addExchangeMailboxes(exchangeMailboxBuilder);
        }

        // A fresh random helper value is set on every call, so two opens of the same point differ
        // in this field.
        var uuid = StringUtils.uuid();
        olrResultsBuilder.setHelper(uuid);

        getSessionFactory().getStatus()
                .setOlr(olrResultsBuilder);
    }

    /**
     * Returns an unbuilt mailbox builder so the caller can still change it. The folder rows it
     * reads are mutated, because stored roots are reparented under synthetic folders.
     */
    public static OlrProtocol.ExchangeMailbox.Builder getResult(OutlookSessionFactory<?, ?> sessionFactory, PointRow pointRow,
            UserRow userRow) {
        var exchangeMailboxBuilder = OlrProtocol.ExchangeMailbox.newBuilder()
                .setId(userRow.toVid())
                .setLabel(userRow.getMail());

        // The filter restricts rows to this user, puts all parent point ids of this point into
        // the point id column and gives the status column a condition on the delete status.
        var folderRowFilter = new FolderRow();
        folderRowFilter.setColumnValue(FolderRow.STATUS_INDEX, Condition.create(Status.DELETE));
        folderRowFilter.setColumnValue(FolderRow.POINT_ID_INDEX,
                sessionFactory.getDaoFactory()
                        .getPointDao()
                        .getAllParentIds(pointRow.getId()));
        folderRowFilter.setUserId(userRow.getId());

        var folderDao = sessionFactory.getDaoFactory()
                .getFolderDao();
        List<FolderRow> folderRows = folderDao.getRecursiveAll(folderRowFilter, DaoCriteria.newBuilder());

        // Collects each type that has at least one live root folder. Because of distinct, there is
        // one synthetic parent per type even when several stored roots share it; for example, two
        // MAIL roots get a single "Mail" parent.
        List<FolderType> rootFolderTypes = folderRows.stream()
                .filter(n -> !Objects.equals(Status.DELETE, n.getStatus()))
                .filter(n -> Objects.isNull(n.getParentId()))
                .map(FolderRow::getType)
                .distinct()
                .collect(Collectors.toList());

        // Hold types get no synthetic parent, so their stored roots stay at the top level and
        // receive fixed names in the next loop.
        rootFolderTypes.remove(FolderType.LITIGATION_HOLD);
        rootFolderTypes.remove(FolderType.IN_PLACE_HOLD);
        for (FolderType folderType : rootFolderTypes) {
            FolderRow fakeFolder = getFakeFolder(folderRows, userRow, folderType);
            // The list must accept additions. The synthetic row is added only after getFakeFolder
            // has rewired the stored roots, so it never becomes its own child.
            folderRows.add(fakeFolder);
        }

        for (FolderRow folderRow : folderRows) {
            if (Objects.nonNull(folderRow.getParentId())) {
                continue;
            }

            if (Objects.equals(folderRow.getType(), FolderType.LITIGATION_HOLD)) {
                folderRow.setDisplayName("Litigation Hold");
            } else if (Objects.equals(folderRow.getType(), FolderType.IN_PLACE_HOLD)) {
                folderRow.setDisplayName("In-Place Hold");
            }
        }

        // Only parentless rows become top-level folders. Each getSubFolders call rescans the whole
        // list for children.
        for (FolderRow folderRow : folderRows) {
            if (StringUtils.notEmpty(folderRow.getParentId())) {
                continue;
            }

            exchangeMailboxBuilder.addFolders(OlrProtocol.ExchangeFolder.newBuilder()
                    .setLabel(folderRow.getDisplayName())
                    .setId(folderRow.toVid())
                    .addAllSubfolders(getSubFolders(folderRow, folderRows)));
        }
        return exchangeMailboxBuilder;
    }

    /**
     * With no archive name and display name "Sales" this returns "In-Place Archive -Sales"; with
     * neither set it returns "In-Place Archive".
     */
    static String getInPlaceArchiveName(UserRow row) {

        if (StringUtils.notEmpty(row.getArchiveName())) {
            return row.getArchiveName();
        }

        var displayName = row.getDisplayName();
        if (StringUtils.isEmpty(displayName)) {
            return "In-Place Archive";
        }
        return "In-Place Archive -" + displayName;
    }

    private static FolderRow getFakeFolder(List<FolderRow> folderRows, UserRow userRow, FolderType type) {
        var fakeFolderRow = new FolderRow();
        fakeFolderRow.setType(type);

        switch (type) {
        case MAIL -> {
            fakeFolderRow.setId("fake_mail_folder_id");
            fakeFolderRow.setDisplayName("Mail");
        }
        case CONTACT -> {
            fakeFolderRow.setId("fake_contact_folder_id");
            fakeFolderRow.setDisplayName("Contacts");
        }
        case CALENDAR -> {
            fakeFolderRow.setId("fake_calendar_folder_id");
            fakeFolderRow.setDisplayName("Calendar");
        }
        case IN_PLACE -> {
            fakeFolderRow.setId("fake_in-place_folder_id");
            fakeFolderRow.setDisplayName(getInPlaceArchiveName(userRow));
        }
        case IN_PLACE_HOLD -> {
            fakeFolderRow.setId("fake_in-place-hold_folder_id");
            fakeFolderRow.setDisplayName("In-Place Hold");
        }
        case PUBLIC_FOLDER -> {
            fakeFolderRow.setId("fake_public_folder_id");
            fakeFolderRow.setDisplayName("Public Folders");
        }
        case LITIGATION_HOLD -> {
            fakeFolderRow.setId("fake_litigation-hold_folder_id");
            fakeFolderRow.setDisplayName("Litigation Hold");
        }
        default -> throw CommonException.unsupported(type);
        }

        // Appending the user id keeps synthetic ids distinct between mailboxes:
        // "fake_mail_folder_id" for user 42 becomes "fake_mail_folder_id|42".
        fakeFolderRow.setId(String.join("|", fakeFolderRow.getId(), userRow.getId()));

        // Attach the existing root folders of this type to the fake folder
        folderRows.stream()
                .filter(n -> Objects.equals(n.getType(), type))
                .filter(n -> StringUtils.isEmpty(n.getParentId()))
                .forEach(n -> n.setParentId(fakeFolderRow.getId()));

        return fakeFolderRow;
    }

    /**
     * Builds the subtree under one parent by matching parent ids in a full scan, recursing once
     * per child found.
     */
    private static List<OlrProtocol.ExchangeFolder> getSubFolders(FolderRow parentFolderRow, List<FolderRow> folderRows) {

        List<OlrProtocol.ExchangeFolder> subFolders = new ArrayList<>();

        for (var subfolderRow : folderRows) {
            if (!Objects.equals(parentFolderRow.getId(), subfolderRow.getParentId())) {
                continue;
            }

            // Calendar folders start with flags 0x0001 << 12, which is 4096, and all others start
            // with 0. A missing well-known name is sent as an empty string.
            var builder = OlrProtocol.ExchangeFolder.newBuilder()
                    .setFlags(Objects.equals(subfolderRow.getType(), FolderType.CALENDAR) ? 0x0001 << 12 : 0)
                    .setLabel(subfolderRow.getDisplayName())
                    .setWellKnownName(subfolderRow.getWellKnownName() != null ? subfolderRow.getWellKnownName() : "")
                    .setId(subfolderRow.toVid());

            if (subfolderRow.isReadOnly()) {
                // ORs bit 0x0001 onto the existing flags, so a read-only calendar folder ends up
                // with 4097.
                builder.setFlags(builder.getFlags() | 0x0001);
            }

            // Contact folders without a well-known name get one trailing space appended to their
            // label.
            if (Objects.equals(subfolderRow.getType(), FolderType.CONTACT) && StringUtils.isEmpty(subfolderRow.getWellKnownName())) {
                builder.setLabel(builder.getLabel() + " ");
            }

            builder.addAllSubfolders(getSubFolders(subfolderRow, folderRows));

            subFolders.add(builder.build());
        }

        return subFolders;
    }
}
