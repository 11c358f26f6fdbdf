package com.company.product.api.plugin.features.repository;

import lombok.experimental.UtilityClass;

@UtilityClass
public final class RepositoryConstants {

    /**
     * Kind of storage a repository is created on, given in the repository's options.
     */
    public enum DATA_STORAGE_TYPE {
        SAAS_REPOSITORY
    }
}
