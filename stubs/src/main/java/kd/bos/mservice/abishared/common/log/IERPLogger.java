/* Stand-in for the platform integration's logger, on java.util.logging. */
package kd.bos.mservice.abishared.common.log;

import com.kingdee.abi.util.ILogger;

import java.util.logging.Level;
import java.util.logging.Logger;

public class IERPLogger implements ILogger {

    private static final Logger LOGGER = Logger.getLogger("abi");

    @Override
    public void info(String message) {
        LOGGER.info(message);
    }

    @Override
    public void warn(String message) {
        LOGGER.warning(message);
    }

    @Override
    public void error(String message, Throwable e) {
        LOGGER.log(Level.SEVERE, message, e);
    }
}
