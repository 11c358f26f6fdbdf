/*
 * Per-session switches of the skipped-items simulator: each set flag makes the next read of its
 * item kind fail once (corrupted = timeout, not found = 404), after which the gate clears it.
 */
package com.company.core.data;

import lombok.Data;

@Data
public class SimulatorSkippedItems {
    private boolean corruptedMessage = true;
    private boolean notFoundMessage = true;
    private boolean corruptedCalendar = true;
    private boolean notFoundCalendar = true;
    private boolean corruptedContact = true;
    private boolean notFoundContact = true;
    private boolean corruptedAttachment = true;
    private boolean notFoundAttachment = true;
}
