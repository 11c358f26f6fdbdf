/*
 * The StAX input factory of the JVM once OutlookConfiguration has started: Woodstox, so the EWS
 * client (which asks XMLInputFactory.newInstance for its parsers) always reads responses with
 * Woodstox and its parse errors arrive as WstxParsingException, which EwsService retries.
 */
package com.company.office365.outlook.util;

import com.ctc.wstx.stax.WstxInputFactory;

public class MsWstxInputFactory extends WstxInputFactory {
}
