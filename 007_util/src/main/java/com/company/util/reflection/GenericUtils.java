package com.company.util.reflection;

import lombok.experimental.UtilityClass;
import org.springframework.core.ResolvableType;

import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;

@UtilityClass
public final class GenericUtils {

    /**
     * The type argument at index of the nearest generic superclass of clazz; a type variable left
     * open resolves to its bound.
     */
    public static Type getActualTypeArgument(Class<?> clazz, int index) {
        ResolvableType argument = argument(clazz, index);
        return argument.getType() instanceof TypeVariable<?> ? argument.resolve(Object.class) : argument.getType();
    }

    /**
     * As getActualTypeArgument, as a class; raw, so callers take it as the Class of their own type
     * variable.
     */
    @SuppressWarnings("rawtypes")
    public static Class getClassByActualTypeArgument(Class<?> clazz, int index) {
        return argument(clazz, index).resolve(Object.class);
    }

    private static ResolvableType argument(Class<?> clazz, int index) {
        ResolvableType type = ResolvableType.forClass(clazz).getSuperType();
        while (type != ResolvableType.NONE && !type.hasGenerics()) {
            type = type.getSuperType();
        }
        return type.getGeneric(index);
    }
}
