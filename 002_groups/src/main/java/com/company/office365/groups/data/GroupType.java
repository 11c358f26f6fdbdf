package com.company.office365.groups.data;

/**
 * Kind of a group as Graph describes it: a Microsoft 365 ("Unified") group, a security group, a
 * mail-enabled security group or a distribution list (mail only, no group mailbox to back up).
 */
public enum GroupType {
    UNIFIED,
    SECURITY,
    MAIL_ENABLED_SECURITY,
    DISTRIBUTION
}
