/*
 * Switches and lists that tune a job from outside the request: application settings (the packaged
 * .properties files, overridden by -Dkey=value). Lists are comma-separated.
 */
package com.company.core;

import com.company.core.data.SessionFactory;
import com.company.product.util.StringUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import lombok.experimental.UtilityClass;

@UtilityClass
public class OutsidePropertyProvider {

    /**
     * Whether IdDaoImpl checks every generated id against its table.
     */
    public static boolean isCheckGeneratedId(SessionFactory<?, ?> sessionFactory) {
        return ApplicationContextProvider.getProperty("check-generated-id", Boolean.class, false);
    }

    /**
     * Whether unchanged attachments of an incremental backup take the blobs already stored.
     */
    public static boolean isReuseUnchangedAttachments(SessionFactory<?, ?> sessionFactory) {
        return ApplicationContextProvider.getProperty("reuse-unchanged-attachments", Boolean.class, true);
    }

    public static List<String> getList(SessionFactory<?, ?> sessionFactory, String name) {
        String value = ApplicationContextProvider.getProperty(name, String.class, "");
        if (StringUtils.isEmpty(value)) {
            return Collections.emptyList();
        }
        return Arrays.stream(value.split(",")).map(String::trim).filter(StringUtils::notEmpty).collect(Collectors.toList());
    }
}
