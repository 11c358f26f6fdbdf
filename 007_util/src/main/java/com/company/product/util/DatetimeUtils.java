package com.company.product.util;

import com.company.product.exception.CommonException;
import lombok.experimental.UtilityClass;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.util.Objects;
import java.util.TimeZone;

@UtilityClass
public final class DatetimeUtils {

    /**
     * Stands for an unknown time (the epoch).
     */
    private static final long DEFAULT_TIME = 0L;

    public static long nowMillis() {
        return System.currentTimeMillis();
    }

    public static long getNanoSecTime() {
        return System.nanoTime();
    }

    public static Timestamp now() {
        return new Timestamp(nowMillis());
    }

    public static Timestamp def() {
        return new Timestamp(DEFAULT_TIME);
    }

    public static Timestamp getDateTimeZone(OffsetDateTime dateTime) {
        return Objects.isNull(dateTime) ? null : Timestamp.from(dateTime.toInstant());
    }

    /**
     * Graph model dates are read as UTC instants already, so the row gets the same instant.
     */
    public static Timestamp getDateTimeZone(Timestamp dateTime) {
        return Objects.isNull(dateTime) ? null : new Timestamp(dateTime.getTime());
    }

    public static Timestamp getUtcDateTime(Timestamp timestamp) {
        return Objects.isNull(timestamp) ? null : new Timestamp(timestamp.getTime());
    }

    /**
     * Epoch milliseconds of a UTC date written in the given SimpleDateFormat pattern.
     */
    public static Long parse(String value, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(value).getTime();
        } catch (ParseException ex) {
            throw CommonException.build(ex, "Cannot parse \"%s\" as \"%s\"", value, pattern);
        }
    }
}
