package com.company.util.message.handler;

import lombok.Data;

/**
 * How a runner serves one handler: at most threadMaxNumber requests at a time (null: the runner's
 * default), a status poll every timeoutMillis, and up to queueCapacity waiting requests.
 */
@Data
public class MessageHandlerConfig {

    private Integer threadMaxNumber;
    private long timeoutMillis;
    private int queueCapacity;
}
