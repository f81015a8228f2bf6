// Stand-in for the RuStore push SDK's logger provider type.
package com.vk.push.common.logger;

import com.vk.push.common.Logger;

public interface LoggerProvider {
    Logger provideLogger();
}
