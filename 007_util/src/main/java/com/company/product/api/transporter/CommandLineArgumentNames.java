package com.company.product.api.transporter;

import lombok.experimental.UtilityClass;

@UtilityClass
public final class CommandLineArgumentNames {

    /**
     * Arguments given to the process or to a request's Java arguments; getValue() is the argument's
     * spelling in a request.
     */
    public enum ARGUMENT_NAME {
        JOB_HANDLER_MAX_THREAD_NUMBER("jobHandlerMaxThreadNumber"),
        JOB_SKIPPED_ITEMS_HIDE_NOTIFICATIONS("jobSkippedItemsHideNotifications");

        private final String value;

        ARGUMENT_NAME(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
