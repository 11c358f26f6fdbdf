/*
 * Unchecked exception raised once the site gate's cache is closed, ending any walk still running.
 */
package com.company.office365.sharepoint.gate.impl;

class SiteTreeWalkAbandonedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    SiteTreeWalkAbandonedException() {
        super("SharePoint site tree walk abandoned: the site gate was closed for this session");
    }
}
