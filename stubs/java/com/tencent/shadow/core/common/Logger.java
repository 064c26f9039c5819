// Stand-in for Tencent Shadow's logger interface (not served by Maven Central).
package com.tencent.shadow.core.common;

public interface Logger {
    void debug(String msg);

    void info(String msg);

    void warn(String msg);

    void error(String msg, Throwable t);
}
