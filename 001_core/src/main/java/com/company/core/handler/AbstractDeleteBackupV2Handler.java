/*
 * Deletes recovery points of a backup object. The data of a deleted point that its child point
 * still uses is moved into the child by the module's move; the child then takes the deleted
 * point's parent (and, when the deleted point was the base, its type and strategy) and the point
 * row is removed with its attributes. The points are those given to init, or else the source
 * savepoints of the DELETE_OBJECT request, looked up within the backup object.
 */
package com.company.core.handler;

import com.company.core.dao.PointDao;
import com.company.core.dao.model.ObjectRow;
import com.company.core.dao.model.PointAttributeRow;
import com.company.core.dao.model.PointRow;
import com.company.core.data.SessionFactory;
import com.company.core.util.ProtobufUtil;
import com.company.product.dao.data.DaoCriteria;
import com.company.product.util.RowUtils;
import com.company.product.util.StringUtils;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

public abstract class AbstractDeleteBackupV2Handler<T, S extends SessionFactory<?, ?>> extends AbstractExtendedHandler<T, S> {
    private String objectDirectorId;
    private String pointDirectorId;

    public void init(S sessionFactory, String objectDirectorId, String pointDirectorId) {
        init(sessionFactory);
        this.objectDirectorId = objectDirectorId;
        this.pointDirectorId = pointDirectorId;
    }

    /**
     * Moves the rows and blobs of fromPointRow into toPointRow; with a null toPointRow the data of
     * fromPointRow is only removed.
     */
    protected abstract void move(S sessionFactory, ObjectRow objectRow, PointRow fromPointRow, PointRow toPointRow);

    @Override
    protected T doHandle() {
        S sessionFactory = getSessionFactory();
        List<String> pointDirectorIds = StringUtils.notEmpty(pointDirectorId)
                ? Collections.singletonList(pointDirectorId)
                : ProtobufUtil.getSourceSavepointIds(sessionFactory);
        ObjectRow objectFilter = new ObjectRow();
        objectFilter.setDirectorId(StringUtils.notEmpty(objectDirectorId) ? objectDirectorId : ProtobufUtil.getSourceBackupId(sessionFactory));
        ObjectRow objectRow = sessionFactory.getDaoFactory().getObjectDao().get(objectFilter);
        for (String directorId : pointDirectorIds) {
            deletePoint(sessionFactory, objectRow, directorId);
        }
        return null;
    }

    private void deletePoint(S sessionFactory, ObjectRow objectRow, String directorId) {
        PointDao pointDao = sessionFactory.getDaoFactory().getPointDao();
        PointRow pointFilter = new PointRow();
        pointFilter.setDirectorId(directorId);
        pointFilter.setObjectId(Objects.isNull(objectRow) ? null : objectRow.getId());
        PointRow pointRow = Objects.isNull(objectRow) ? null : pointDao.get(pointFilter);
        if (Objects.isNull(pointRow)) {
            sessionFactory.info("Recovery point \"{}\" of \"{}\" not found, nothing to delete", directorId, objectDirectorId);
            return;
        }

        PointRow childFilter = new PointRow();
        childFilter.setParentId(pointRow.getId());
        PointRow childRow = pointDao.get(childFilter);

        sessionFactory.info("Delete recovery point \"{}\" ({}), data moves to \"{}\"", directorId, pointRow.getId(),
                Objects.isNull(childRow) ? null : childRow.getId());
        move(sessionFactory, objectRow, pointRow, childRow);

        if (Objects.nonNull(childRow)) {
            childRow.setParentId(pointRow.getParentId());
            if (StringUtils.isEmpty(pointRow.getParentId())) {
                childRow.setType(pointRow.getType());
                childRow.setStrategy(pointRow.getGenericColumnValue(PointRow.STRATEGY_INDEX));
            }
            pointDao.update(childRow, DaoCriteria.newBuilder()
                    .setModifyColumns(RowUtils.buildColumns(PointRow.class, PointRow.PARENT_ID_INDEX, PointRow.STRATEGY_INDEX, PointRow.TYPE_INDEX))
                    .setFilterColumns(RowUtils.buildColumns(PointRow.class, PointRow.ID_INDEX))
                    .build());
        }
        deletePointRow(sessionFactory, pointRow);
    }

    /**
     * Removes the point row with its attributes, once move has taken the point's data.
     */
    void deletePointRow(S sessionFactory, PointRow pointRow) {
        PointAttributeRow attributeFilter = new PointAttributeRow();
        attributeFilter.setPointId(pointRow.getId());
        sessionFactory.getDaoFactory().getPointAttributeDao().delete(attributeFilter, DaoCriteria.newBuilder()
                .setFilterColumns(RowUtils.buildColumns(PointAttributeRow.class, PointAttributeRow.POINT_ID_INDEX))
                .build());
        sessionFactory.getDaoFactory().getPointDao().delete(pointRow, DaoCriteria.newBuilder()
                .setFilterColumns(RowUtils.buildColumns(PointRow.class, PointRow.ID_INDEX))
                .build());
    }
}
