import com.draletro.AltitudeLogs;
import com.draletro.LogLevel;

import java.io.File;

/**
 * Example caller of AltitudeLogs. Run it as the README shows, with the log folder as its argument.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        new File(args[0]).mkdirs();

        AltitudeLogs logs = new AltitudeLogs()
                .setTimeFormat("HH:mm:ss ")
                .setLogLevelActive(LogLevel.DEBUG, true)
                .setLogPath(args[0])
                .setLogName("app.log")
                .setLogDateFormat("yyyy-MM-dd_");

        logs.debug("Debug message");
        logs.info("Info message");
        logs.warning("Warning message");
        logs.error("Error message");
        logs.error(new IllegalStateException("Example failure"));
    }
}
