package iu.ducret.MicrobeJ;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One entry of the log: a message, its type (WARNING or ERROR) and the time it was made.
 */
public class Status implements Serializable {

    public static final int WARNING = 1;
    public static final int ERROR = 2;
    /**
     * Indexed by type, so type must be 0, WARNING or ERROR; 0 shows an empty name.
     */
    private static final String[] TYPE_NAME = {"", "Warning", "Error"};
    private final String message;
    private final int type;
    private final long time;
    private static final long serialVersionUID = 1L;

    public Status(String message, int type) {
        this.message = message != null ? message : "";
        this.type = type;
        this.time = System.currentTimeMillis();
    }

    public int getType() {
        return type;
    }

    @Override
    public String toString() {
        // SimpleDateFormat is not thread-safe, so a new one is made each call. It shows the time
        // of day only, in the local zone.
        return new SimpleDateFormat("HH:mm:ss").format(new Date(time)) + " [" + TYPE_NAME[type] + "] " + message;
    }
}
