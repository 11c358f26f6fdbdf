/*
 * Converts between a service model D and its stored row R in both directions; the conversion
 * service holds one per pair and picks it by source and target class.
 */
package com.company.core.converter;

import java.util.Set;

import org.springframework.core.GenericTypeResolver;
import org.springframework.core.convert.TypeDescriptor;
import org.springframework.core.convert.converter.Converter;
import org.springframework.core.convert.converter.GenericConverter;

public abstract class AbstractConverter<D, R> implements GenericConverter {
    private final Class<?> dtoClass;
    private final Class<?> rowClass;

    protected AbstractConverter() {
        Class<?>[] types = GenericTypeResolver.resolveTypeArguments(getClass(), AbstractConverter.class);
        this.dtoClass = types[0];
        this.rowClass = types[1];
    }

    protected abstract Converter<R, D> row2dto();

    protected abstract Converter<D, R> dto2row();

    @Override
    public Set<ConvertiblePair> getConvertibleTypes() {
        return Set.of(new ConvertiblePair(rowClass, dtoClass), new ConvertiblePair(dtoClass, rowClass));
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object convert(Object source, TypeDescriptor sourceType, TypeDescriptor targetType) {
        if (source == null) {
            return null;
        }
        if (rowClass.isInstance(source) && targetType.getType().isAssignableFrom(dtoClass)) {
            return row2dto().convert((R) source);
        }
        return dto2row().convert((D) source);
    }
}
