/*
 * Looks up an enum constant by the value its public getCode() returns. It walks the constants in
 * declaration order and compares with Objects.equals, so the first match wins and a null code
 * matches a constant whose getCode() returns null.
 */
package com.company.product.util;

import com.company.product.exception.CommonException;
import lombok.experimental.UtilityClass;

import java.lang.reflect.Method;
import java.util.Objects;

@UtilityClass
public final class EnumUtils {

    /**
     * The constant whose getCode() (a codeType value) equals code; null when none does.
     */
    public static <E extends Enum<E>> E findConstant(Class<E> enumClass, Class<?> codeType, Object code) {
        try {
            // getMethod finds only a public no-argument getCode; a missing method or a failed
            // invoke ends in the catch and is rethrown as CommonException.
            Method getCode = enumClass.getMethod("getCode");
            for (E constant : enumClass.getEnumConstants()) {
                if (Objects.equals(getCode.invoke(constant), code)) {
                    return constant;
                }
            }
            return null;
        } catch (ReflectiveOperationException ex) {
            throw CommonException.build(ex);
        }
    }
}
