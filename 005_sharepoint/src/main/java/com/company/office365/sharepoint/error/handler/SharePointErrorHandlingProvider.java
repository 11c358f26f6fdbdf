/*
 * A SharePoint object that hands out the error handler its failures go through.
 */
package com.company.office365.sharepoint.error.handler;

import com.company.core.error.handler.ErrorHandlingProvider;

public interface SharePointErrorHandlingProvider extends ErrorHandlingProvider {
}
