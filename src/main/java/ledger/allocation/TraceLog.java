/*
 * Keeps a timestamp taken when the class loads and one static timer mark for measuring an interval
 * in milliseconds.
 */
package ledger.allocation;

import java.nio.charset.Charset;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public final class TraceLog {
    private static final SimpleDateFormat timestampFormat;

    private static final String sessionStamp;
    /**
     * Holds the start time after startTimer and the elapsed time after stopTimer, shared by all
     * callers.
     */
    private static long timerMark;

    static {
        Charset.forName("UTF-8");
        new DecimalFormat("0.00");
        timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss-SSS");
        sessionStamp = timestampFormat.format(Calendar.getInstance().getTime());
        new StringBuilder("e:\\jOffersFile.").append(sessionStamp).append(".txt");
        new StringBuilder("e:\\jAssignsFile.").append(sessionStamp).append(".txt");
        new StringBuilder("e:\\jlogFile.").append(sessionStamp).append(".txt");
        new StringBuilder("e:\\jdebugFile.").append(sessionStamp).append(".txt");
        timerMark = 0L;
    }

    public static void startTimer() {
        timerMark = System.currentTimeMillis();
    }

    // Turns the mark into the time elapsed since startTimer()
    public static void stopTimer() {
        // Without a prior startTimer the mark is 0, so the result is the current epoch time rather
        // than an interval.
        timerMark = System.currentTimeMillis() - timerMark;
    }

}
