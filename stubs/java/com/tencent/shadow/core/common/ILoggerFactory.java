// Stand-in for Tencent Shadow's logger factory interface (not served by Maven Central).
package com.tencent.shadow.core.common;

public interface ILoggerFactory {
    Logger getLogger(String name);
}
