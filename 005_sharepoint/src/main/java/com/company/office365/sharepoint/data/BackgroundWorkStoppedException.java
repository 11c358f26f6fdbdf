/*
 * Unchecked exception with a fixed message and no cause, thrown to halt SharePoint background work
 * after the backup has failed.
 */
package com.company.office365.sharepoint.data;

public class BackgroundWorkStoppedException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public BackgroundWorkStoppedException() {
    super("SharePoint background work stopped: the backup has already failed.");
  }

}
