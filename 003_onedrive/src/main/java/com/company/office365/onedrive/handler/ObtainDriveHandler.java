/*
 * Fetches one drive from Graph, rejects an empty answer, logs it, and optionally stores the raw
 * Drive in the session cache under Drive.class. It then converts the Drive to a DriveRow through
 * the application's conversion service. Only the eight properties named in $select are requested.
 * A drive that cannot be found ends the handler with EXTERNAL_OBJECT_NOT_FOUND instead of
 * returning a row.
 */
package com.company.office365.onedrive.handler;

import com.company.core.ApplicationContextProvider;
import com.company.core.data.GateCriteria;
import com.company.core.handler.AbstractHandler;
import com.company.office365.onedrive.dao.model.DriveRow;
import com.company.office365.onedrive.data.OneDriveSessionFactory;
import com.company.office365.onedrive.gate.model.item.Drive;
import com.company.office365.util.Office365Util;
import com.company.product.exception.CommonException;
import com.company.product.exception.ExceptionCode;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;

import java.util.Objects;

/**
 * Reads one drive by id from Graph (drives/{id}) and converts it to a DriveRow. With cache set,
 * the Drive is kept in the session under its class, where the backup reads the owner's name.
 */
public class ObtainDriveHandler extends AbstractHandler<DriveRow, OneDriveSessionFactory<?, ?>> {

    private final String driveId;
    private final boolean cache;

    public ObtainDriveHandler(String driveId) {
        // The one-argument form always caches the fetched drive.
        this(driveId, true);
    }

    public ObtainDriveHandler(String driveId, boolean cache) {
        this.driveId = driveId;
        this.cache = cache;
    }

    @Override
    protected DriveRow doHandle() {
        // For driveId "abc" the request path is "drives/abc", and the $select value is the eight
        // names joined by commas with no spaces.
        GateCriteria criteria = Office365Util.createCriteriaV1(String.join("/", "drives", driveId))
                .setParam("$select", String.join(",", "id", "name", "createdDateTime", "lastModifiedDateTime",
                        "driveType", "quota", "owner", "webUrl"));
        Drive drive = getSessionFactory().getGateFactory().getDriveGate().get(criteria);
        // A null body and a body without an id are both treated as not found, so no row without an
        // id reaches the conversion.
        if (Objects.isNull(drive) || Objects.isNull(drive.getId())) {
            throw CommonException.newBuilder()
                    .setId(PrimaryProtocolExtender.ErrorCode.EXTERNAL_OBJECT_NOT_FOUND.getCode())
                    .setMessage("Drive by id \"%s\" not found.", driveId)
                    .setCode(ExceptionCode.RESOURCE_NOT_FOUND)
                    .build();
        }
        getSessionFactory().info("Received drive \"{}\" => \"{}\"", drive.getId(), drive.getName());
        if (cache) {
            // The raw Drive is cached, not the converted row, and it is keyed by its class rather
            // than by its id.
            getSessionFactory().putCachedValue(Drive.class, drive);
        }
        return ApplicationContextProvider.getConversionService().convert(drive, DriveRow.class);
    }
}
