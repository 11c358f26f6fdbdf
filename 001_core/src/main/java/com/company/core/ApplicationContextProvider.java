/*
 * Keeps the Spring context in a static field, so code that is not a bean (sessions, utilities,
 * row wrappers) can reach beans, the conversion service, the object mapper, the settings and the
 * three process-wide loggers. Subclasses that are beans themselves share the same context.
 */
package com.company.core;

import com.company.core.data.SessionFactory;
import com.company.core.util.SessionUtil;
import com.company.product.exception.CommonException;
import com.company.product.util.ThreadUtils;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.convert.ConversionService;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * A BeanPostProcessor (with no processing of its own) so that Spring makes it before the other
 * beans, whose constructors (e.g. AbstractDao's) already use the context, whatever the scan order.
 */
@Component
public class ApplicationContextProvider implements ApplicationContextAware, BeanPostProcessor {

    private static final Logger ACTIVITY_LOGGER = LoggerFactory.getLogger("activity");
    private static final Logger ERROR_LOGGER = LoggerFactory.getLogger("error");
    private static final Logger DEFAULT_LOGGER = LoggerFactory.getLogger("default");

    private static volatile ApplicationContext context;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        context = applicationContext;
    }

    public static ApplicationContext getApplicationContext() {
        return context;
    }

    public static <T> T getBean(Class<T> clazz) {
        return context.getBean(clazz);
    }

    public static <T> T getBean(String name, Class<T> clazz) {
        return context.getBean(name, clazz);
    }

    /**
     * For prototype beans whose factory method takes arguments, e.g. a session-bound service.
     */
    public static <T> T getBean(Class<T> clazz, Object... args) {
        return context.getBean(clazz, args);
    }

    public static Logger getActivityLogger() {
        return ACTIVITY_LOGGER;
    }

    public static Logger getErrorLogger() {
        return ERROR_LOGGER;
    }

    public static Logger getDefaultLogger() {
        return DEFAULT_LOGGER;
    }

    public static ConversionService getConversionService() {
        return getBean(ConversionService.class);
    }

    public static ObjectMapper getObjectMapper() {
        return getBean(ObjectMapper.class);
    }

    private static Environment getEnvironment() {
        return context.getEnvironment();
    }

    public static String getProperty(String key) {
        return getEnvironment().getProperty(key);
    }

    public static <T> T getProperty(String key, Class<T> clazz, T defaultValue) {
        return getEnvironment().getProperty(key, clazz, defaultValue);
    }

    public static String getRequiredProperty(String key) {
        return getEnvironment().getRequiredProperty(key);
    }

    /**
     * An unset key reads as 0.
     */
    public static int getIntProperty(String key) {
        return getIntProperty(key, 0);
    }

    public static int getIntProperty(String key, int defaultValue) {
        return getEnvironment().getProperty(key, Integer.class, defaultValue);
    }

    public static boolean getBoolProperty(String key) {
        return getBoolProperty(key, false);
    }

    public static boolean getBoolProperty(String key, boolean defaultValue) {
        return getEnvironment().getProperty(key, Boolean.class, defaultValue);
    }

    public static long getLongEnvironmentProperty(String key, long defaultValue) {
        return getEnvironment().getProperty(key, Long.class, defaultValue);
    }

    /**
     * A comma-separated value split into its items; an unset key gives an empty array.
     */
    public static String[] getStringEnvironmentProperties(String key) {
        return getEnvironment().getProperty(key, String[].class, new String[0]);
    }

    protected void throwError(Throwable throwable) {
        throw CommonException.cast(throwable);
    }

    protected void sleep(long timeout, TimeUnit timeUnit) {
        ThreadUtils.sleep(timeout, timeUnit);
    }

    /**
     * True when the session bound to the current thread was cancelled or has failed.
     */
    protected boolean isSessionFactoryAborted() {
        SessionFactory<?, ?> sessionFactory = SessionUtil.getSession();
        return Objects.nonNull(sessionFactory) && (sessionFactory.isCanceled() || sessionFactory.hasError());
    }
}
