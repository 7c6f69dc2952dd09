// Stand-in for the host server's log writer (outside code, not in this repository): writes to
// java.util.logging under the logger's name, with the host's levels (1 = most severe .. 4 = detail).
package com.adventnet.nms.util;

import java.util.logging.Level;
import java.util.logging.Logger;

public class NmsLogger {
    private final Logger logger;

    public NmsLogger(String name) {
        logger = Logger.getLogger(name);
    }

    private static Level level(int level) {
        return level <= 1 ? Level.SEVERE : level == 2 ? Level.WARNING : level == 3 ? Level.INFO : Level.FINE;
    }

    public void log(String message, int level) {
        logger.log(level(level), message);
    }

    public void fail(String message, Throwable t) {
        logger.log(Level.SEVERE, message, t);
    }

    public void logException(Throwable t, int level) {
        logger.log(level(level), String.valueOf(t), t);
    }
}
