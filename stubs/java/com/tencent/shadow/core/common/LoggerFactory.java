// Stand-in for Tencent Shadow's LoggerFactory (not served by Maven Central): holds the factory
// that the host sets.
package com.tencent.shadow.core.common;

public final class LoggerFactory {
    private static volatile ILoggerFactory sFactory;

    public static void setILoggerFactory(ILoggerFactory factory) {
        sFactory = factory;
    }

    public static Logger getLogger(Class<?> clazz) {
        return sFactory.getLogger(clazz.getName());
    }

    private LoggerFactory() {
    }
}
