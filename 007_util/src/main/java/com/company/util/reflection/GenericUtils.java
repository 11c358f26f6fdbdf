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

    @SuppressWarnings("unchecked")
    public static <T> Class<T> getClassByActualTypeArgument(Class<?> clazz, int index) {
        return (Class<T>) argument(clazz, index).resolve(Object.class);
    }

    private static ResolvableType argument(Class<?> clazz, int index) {
        ResolvableType type = ResolvableType.forClass(clazz).getSuperType();
        while (type != ResolvableType.NONE && !type.hasGenerics()) {
            type = type.getSuperType();
        }
        return type.getGeneric(index);
    }
}
