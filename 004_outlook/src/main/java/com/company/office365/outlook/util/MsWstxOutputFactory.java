/*
 * The StAX output factory of the JVM once OutlookConfiguration has started: Woodstox, so the EWS
 * client writes its requests with the same implementation that reads the responses.
 */
package com.company.office365.outlook.util;

import com.ctc.wstx.stax.WstxOutputFactory;

public class MsWstxOutputFactory extends WstxOutputFactory {
}
