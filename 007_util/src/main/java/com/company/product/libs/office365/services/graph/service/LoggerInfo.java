package com.company.product.libs.office365.services.graph.service;

import lombok.Data;
import org.slf4j.Logger;

/**
 * The loggers a service client writes to: regular lines, request/response dumps and failures.
 */
@Data
public class LoggerInfo {

    private Logger logger;
    private Logger dumpLogger;
    private Logger exceptionLogger;
}
