package com.company.core.data.patcher;

import lombok.Getter;
import lombok.Setter;

/**
 * One recovered object: its original and target external ids, whether the recovery created it,
 * and the ids patched below it.
 */
@Getter
public class PatchNode {
    private final String originalEid;
    private final String patchedEid;
    private final PatchData patchData = new PatchData();
    @Setter
    private boolean created;

    public PatchNode(String originalEid, String patchedEid) {
        this.originalEid = originalEid;
        this.patchedEid = patchedEid;
    }
}
