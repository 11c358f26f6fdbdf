/*
 * Renders objects for session debug logs: rows by their column values, other objects by their
 * fields.
 */
package com.company.core.log;

import com.company.product.row.Row;
import com.company.product.util.ReflectionUtils;

import org.springframework.stereotype.Service;

@Service
public class LogService {

    public String toString(Object object) {
        if (object instanceof Row) {
            return object.toString();
        }
        return ReflectionUtils.asString(object);
    }
}
