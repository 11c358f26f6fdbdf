package com.company.util.resources;

import java.util.function.Consumer;

/**
 * What a runner lends to a request's processing: the listener that receives intermediate replies.
 */
public interface SharedResourcesProducer<S> {

    Consumer<S> getResponseListener();
}
