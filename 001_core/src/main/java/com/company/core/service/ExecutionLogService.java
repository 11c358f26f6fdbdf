/*
 * Keeps the session logs with the backups of stream repositories: a backup ships its log file
 * into the "logs/" folder of the tar stream, and later sessions can list or download the logs of
 * an earlier recovery point.
 */
package com.company.core.service;

import com.company.core.data.SessionFactory;
import com.company.core.util.LoggerUtils;
import com.company.core.util.ProtobufUtil;
import com.company.core.util.SaaS2StreamUtils;
import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocol;

import java.io.File;
import java.util.Collections;
import java.util.Objects;

import org.springframework.stereotype.Service;

@Service
public class ExecutionLogService {
    public static final String LOGS_FOLDER = "logs";

    /**
     * Writes the "logs/" directory entry into the session's pipe.
     */
    public void addFolder(SessionFactory<?, ?> sessionFactory) {
        sessionFactory.getPipeProvider().write(LOGS_FOLDER + "/", null, null);
    }

    /**
     * Writes the session's log file, as written so far, into the pipe as "logs/<file name>".
     */
    public void add(SessionFactory<?, ?> sessionFactory) {
        File logFile = LoggerUtils.getLogFile(sessionFactory.getLogger());
        if (Objects.isNull(logFile) || !logFile.exists()) {
            sessionFactory.info("No session log file to ship");
            return;
        }
        sessionFactory.getPipeProvider().write(String.join("/", LOGS_FOLDER, logFile.getName()), logFile, null);
    }

    /**
     * Lists the logs kept with the point (debug sessions only).
     */
    public void logList(SessionFactory<?, ?> sessionFactory, String pointId) {
        if (!sessionFactory.isDebug()) {
            return;
        }
        PrimaryProtocol.Status status = SaaS2StreamUtils.listFlr(sessionFactory, pointId,
                Collections.singletonList(LOGS_FOLDER + "/"), null);
        sessionFactory.debug("Logs of point \"{}\": {}", pointId, Objects.isNull(status) ? null : ProtobufUtil.asString(status));
    }

    /**
     * Downloads the point's "logs" folder into the session folder.
     */
    public void downloadLogs(SessionFactory<?, ?> sessionFactory, String pointId) {
        SaaS2StreamUtils.downloadFile(sessionFactory, pointId, LOGS_FOLDER);
        sessionFactory.info("Downloaded logs of point \"{}\"", pointId);
    }
}
