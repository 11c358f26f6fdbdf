/*
 * Every factory and the Builder end in the protected constructor. That constructor fills each
 * attribute left null from a wrapped CommonException cause, or else from a default, so wrapping
 * keeps the inner error's id and code. Messages pass through format, which accepts String.format
 * specifiers or slf4j placeholders.
 */
package com.company.product.exception;

import com.ralvidex.nbr.controller.remote.protocol.PrimaryProtocolExtender;
import lombok.Getter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.helpers.MessageFormatter;

import java.util.IllegalFormatException;
import java.util.Objects;

/**
 * The project's unchecked exception: a message, an error id reported in the final Status (never
 * unset: GENERIC_ERROR_ID by default), a code telling the kind of failure and an optional
 * description for the user.
 */
@Getter
public class CommonException extends RuntimeException {

    private static final long serialVersionUID = 1L;
    private static final Logger LOGGER = LoggerFactory.getLogger(CommonException.class);

    /**
     * Error id of a failure with no more specific id; equals ErrorCode.GENERIC's code.
     */
    public static final int GENERIC_ERROR_ID = 1;

    private final int id;
    private final ExceptionCode code;
    private final String description;

    /**
     * Example: a cause with id 7 and code NOT_SUPPORTED, wrapped with only a message, gives id 7
     * and NOT_SUPPORTED; with no CommonException cause the id is GENERIC_ERROR_ID and the code is
     * DEFAULT.
     */
    protected CommonException(String message, Throwable cause, Integer id, ExceptionCode code, String description) {
        super(message, cause);
        CommonException inner = cause instanceof CommonException ce ? ce : null;
        this.id = Objects.nonNull(id) ? id : Objects.nonNull(inner) ? inner.getId() : GENERIC_ERROR_ID;
        this.code = Objects.nonNull(code) ? code : Objects.nonNull(inner) ? inner.getCode() : ExceptionCode.DEFAULT;
        this.description = Objects.nonNull(description) ? description : Objects.nonNull(inner) ? inner.getDescription() : null;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static CommonException build(Throwable cause) {
        return new CommonException(Objects.isNull(cause) ? null : cause.getMessage(), cause, null, null, null);
    }

    public static CommonException build(String format, Object... args) {
        return new CommonException(format(format, args), null, null, null, null);
    }

    public static CommonException build(Throwable cause, String format, Object... args) {
        return new CommonException(format(format, args), cause, null, null, null);
    }

    /**
     * The throwable itself when it already is a CommonException, otherwise a wrapper.
     */
    public static CommonException cast(Throwable th) {
        return th instanceof CommonException ce ? ce : build(th);
    }

    /**
     * Records a failure that the caller chose to step over.
     */
    public static void ignore(Throwable th) {
        // slf4j takes the throwable after the one placeholder's argument as the exception to log
        // with its stack trace.
        LOGGER.debug("Ignored: {}", Objects.isNull(th) ? null : th.getMessage(), th);
    }

    public static CommonException unimplemented() {
        // Only this factory sets a protocol error id; both unsupported factories keep
        // GENERIC_ERROR_ID.
        return newBuilder().setCode(ExceptionCode.NOT_SUPPORTED).setId(PrimaryProtocolExtender.ErrorCode.NOT_SUPPORTED.getCode())
                .setMessage("Unimplemented").build();
    }

    public static CommonException unsupported() {
        return newBuilder().setCode(ExceptionCode.NOT_SUPPORTED).setMessage("Unsupported").build();
    }

    public static CommonException unsupported(Object value) {
        return newBuilder().setCode(ExceptionCode.NOT_SUPPORTED).setMessage("Unsupported %s", value).build();
    }

    /**
     * Fills a message written either with String.format specifiers ("%s") or with slf4j
     * placeholders ("{}").
     */
    static String format(String format, Object... args) {
        // With no arguments the text comes back untouched, so a literal "%" or "{}" in it
        // survives.
        if (Objects.isNull(format) || Objects.isNull(args) || args.length == 0) {
            return format;
        }
        // "{}" takes precedence: a text holding both kinds is filled by slf4j, and its "%s" stays
        // literal.
        if (format.contains("{}")) {
            return MessageFormatter.basicArrayFormat(format, args);
        }
        try {
            return String.format(format, args);
        } catch (IllegalFormatException ex) {
            return MessageFormatter.basicArrayFormat(format, args);
        }
    }

    /**
     * Each attribute stays null until set; build hands them all to the constructor, which supplies
     * the defaults.
     */
    public static class Builder {
        private String message;
        private Throwable cause;
        private Integer id;
        private ExceptionCode code;
        private String description;

        public Builder setMessage(String format, Object... args) {
            this.message = format(format, args);
            return this;
        }

        public Builder setCause(Throwable cause) {
            this.cause = cause;
            return this;
        }

        /**
         * Boxed into the Integer field, so once set it overrides any id inherited from the cause.
         */
        public Builder setId(int id) {
            this.id = id;
            return this;
        }

        public Builder setCode(ExceptionCode code) {
            this.code = code;
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public CommonException build() {
            String text = message;
            if (Objects.isNull(text)) {
                // Without a message, the cause's message is used, or else the code's name:
                // setCode(NOT_SUPPORTED) alone gives the message "NOT_SUPPORTED".
                text = Objects.nonNull(cause) ? cause.getMessage() : Objects.nonNull(code) ? code.name() : null;
            }
            return new CommonException(text, cause, id, code, description);
        }
    }
}
