package com.company.product.api.plugin.factory.services.notification;

/**
 * Notifications shown to the user; ID names a notification text by its number.
 */
public interface NotificationService {

    enum ID {
        error272,
        error275,
        error276,
        error279,
        error287,
        error291,
        error302,
        error316,
        error327,
        error328,
        error329,
        error355,
        error360,
        error366,
        error369,
        error371,
        error390,
        error3901,
        error3904,
        error396,
        error480,
        error483
    }
}
