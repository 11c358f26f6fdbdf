/*
 * Lombok's @Data generates accessors, equals and hashCode. Either field may be null.
 */
package com.company.product.api.plugin.plugins.office365.job.backup;

import lombok.Data;

import java.io.Serializable;

/**
 * The job a request belongs to.
 */
@Data
public class Office365Metadata implements Serializable {

    private static final long serialVersionUID = 1L;

    private String jobName;
    private String jobUuid;
}
