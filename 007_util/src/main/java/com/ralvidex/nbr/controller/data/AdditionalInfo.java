/*
 * What a status block carries besides the state: the steps of the job and its warnings by id.
 */
package com.ralvidex.nbr.controller.data;

import com.company.product.api.plugin.factory.services.notification.NotificationService.ID;
import com.company.product.api.plugin.features.job.model.LogicalStepInfo;
import lombok.Getter;
import lombok.Setter;

import java.io.Serial;
import java.io.Serializable;
import java.util.List;
import java.util.Map;

@Getter
@Setter
public class AdditionalInfo implements Serializable {

    @Serial
    private static final long serialVersionUID = 1L;

    private List<LogicalStepInfo> stepInfos;
    private Map<ID, Warning> warnings;
}
