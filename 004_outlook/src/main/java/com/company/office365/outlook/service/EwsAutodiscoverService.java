/*
 * Autodiscover client that shares the settings of an EWS service (its version, its headers
 * with the bearer token and anchor mailbox, its credentials mode) and asks the given Autodiscover
 * URL directly instead of discovering one. Close it after use.
 */
package com.company.office365.outlook.service;

import java.net.URI;

import microsoft.exchange.webservices.data.autodiscover.AutodiscoverService;
import microsoft.exchange.webservices.data.core.ExchangeService;

public class EwsAutodiscoverService extends AutodiscoverService implements AutoCloseable {

    public EwsAutodiscoverService(ExchangeService service, URI url) {
        super(service);
        setUrl(url);
    }
}
