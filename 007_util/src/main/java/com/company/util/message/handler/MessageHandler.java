package com.company.util.message.handler;

import com.company.util.resources.SharedResourcesProducer;

/**
 * Handles the requests it recognises; the runner polls getMessageProcessStatus while a request is
 * being processed.
 */
public interface MessageHandler<Req, Resp> {

    MessageHandlerConfig getConfig();

    boolean isMyMessage(Req request);

    Resp processMessage(Req request, SharedResourcesProducer<Resp> sharedResourcesProducer);

    Resp getMessageProcessStatus(Req request, SharedResourcesProducer<Resp> sharedResourcesProducer);

    String requestMessageToString(Req request);

    String responseMessageToString(Resp response);
}
