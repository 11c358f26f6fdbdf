/*
 * Reflection helpers: creating an instance through a no-argument constructor, and a toString-like
 * text built from an object's fields, with reflective failures turned into CommonException or
 * skipped.
 */
package com.company.product.util;

import com.company.product.exception.CommonException;
import lombok.experimental.UtilityClass;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.StringJoiner;

@UtilityClass
public final class ReflectionUtils {

    public static <T> T createInstance(Class<T> clazz) {
        try {
            return clazz.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException ex) {
            throw CommonException.build(ex, "Cannot create \"%s\"", clazz.getName());
        }
    }

    /**
     * ClassName{field=value, ...} over the object's own non-static fields.
     */
    public static String asString(Object object) {
        if (object == null) {
            return "null";
        }
        StringJoiner joiner = new StringJoiner(", ", object.getClass().getSimpleName() + "{", "}");
        // Walks from the runtime class up to, but not including, Object, so inherited fields
        // follow the subclass's own; a field that cannot be made accessible, such as one in a
        // module that is not open, is skipped.
        for (Class<?> type = object.getClass(); type != null && type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || !field.trySetAccessible()) {
                    continue;
                }
                try {
                    joiner.add(field.getName() + "=" + field.get(object));
                } catch (IllegalAccessException ex) {
                    CommonException.ignore(ex);
                }
            }
        }
        return joiner.toString();
    }
}
