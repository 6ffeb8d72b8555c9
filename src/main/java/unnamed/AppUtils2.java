/*
 * Static helpers for MIDP code: date and time formatting, lenient number parsing, closing streams,
 * connections and record stores while ignoring errors, starting threads, and loading and scaling
 * images. getToday refreshes the cached midnightCalendar and nowCalendar when the day marker
 * dayStartMillis changes. getCurrentTime rewrites only the hour, minute and second of nowCalendar.
 * The millis-based formatters reuse one Date, one Calendar and one StringBuffer, and lock
 * formatCalendar while they rewrite them. Dates come out as day/month/year with the year in full,
 * and 12-hour times take their suffix from LanguagePack.amPmStrings.
 */
package unnamed;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;

import javax.microedition.io.Connection;
import javax.microedition.io.SocketConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class AppUtils2 {
    public static final TimeZone defaultZone;
    
    /**
     * This block must stay above the next one, because static initializers run in textual order
     * and the next block reads defaultZone.
     */
    static
    {
    	defaultZone=TimeZone.getDefault();
    }
    
    private static Calendar midnightCalendar;
    private static Calendar nowCalendar;
    private static Calendar formatCalendar;
    /**
     * Day marker that getToday compares against. It starts as the epoch time of the cached
     * midnight, and getToday later replaces it with a count based on the raw offset, so the first
     * call need not match it.
     */
    private static long dayStartMillis;

    /**
     * Zone used by getCurrentTime and getToday for offsets and day boundaries.
     */
    private static TimeZone zone;
    private static boolean enabled;
    public static TimeZone zoneOverride;
    /**
     * Buffer and Date reused by the formatting methods. Each call empties the buffer and returns a
     * new String copied from it, so the result stays valid after the buffer is reused.
     */
    private static StringBuffer sharedBuffer;
    private static Date sharedDate;
    /**
     * Filled only by storeString.
     */
    private static Hashtable cache;
    private static Calendar localCalendar;
    static {
        // Calendar field numbers here follow java.util.Calendar: 1 year, 2 month (zero-based), 5
        // day of month, 7 day of week, 9 AM_PM, 10 hour (0 to 11), 11 hour of day, 12 minute, 13
        // second, 14 millisecond.
        midnightCalendar = Calendar.getInstance(defaultZone);
        nowCalendar = Calendar.getInstance(defaultZone);
        formatCalendar = Calendar.getInstance(defaultZone);
        zone = defaultZone;
        enabled = true;
        // Uses the device default zone, independent of zone, and is never modified here.
        localCalendar = Calendar.getInstance();
        AppUtils2.midnightCalendar.set(11, 0);
        AppUtils2.midnightCalendar.set(12, 0);
        AppUtils2.midnightCalendar.set(13, 0);
        AppUtils2.midnightCalendar.set(14, 0);
        dayStartMillis = midnightCalendar.getTime().getTime();
        sharedBuffer = new StringBuffer();
        sharedDate = new Date();
        cache = new Hashtable<Integer, String>();
    }
    
    /**
     * Returns the shared nowCalendar. Its date part is set only by getToday, so callers that need
     * the right date should call getToday first.
     */
    public static Calendar getCurrentTime() {
        final long currentMillis = System.currentTimeMillis();
        // When the current millis is within one second of dayStartMillis, the cached fields are
        // returned unchanged.
        if (Math.abs(currentMillis - dayStartMillis) > 1000L) {
            final Calendar local = Calendar.getInstance(zone);
            local.setTime(new Date(currentMillis));
            // The era argument 1 is AD. The last argument is the millis into the day at the raw
            // offset, which lets getOffset add daylight saving on top of the raw offset.
            final long offset = currentMillis + zone.getOffset(1, local.get(1), local.get(2), local.get(5),
                    local.get(7), (int)((currentMillis + zone.getRawOffset()) % 86400000L));
            // Time of day in the zone's offset, including daylight saving. For example, 90061000
            // ms gives 3600000 + 61000 ms, which is 01:01:01.
            final long timeOfDay = offset % 86400000L;
            final int hours = (int)(timeOfDay / 3600000L);
            AppUtils2.nowCalendar.set(11, hours);
            // For example, timeOfDay 3661000 gives 3661000 % 3600000 = 61000, so minute 1, then
            // 61000 % 60000 = 1000, so second 1.
            final int minutes = (int)(timeOfDay % 3600000L) / 60000;
            AppUtils2.nowCalendar.set(12, minutes);
            final int seconds = (int)(timeOfDay % 60000L) / 1000;
            AppUtils2.nowCalendar.set(13, seconds);
        }
        return AppUtils2.nowCalendar;
    }
    
    public static Calendar getToday() {
        final long utcMillis = System.currentTimeMillis();
        // The local-day boundary at the raw offset, counted as UTC-style millis. For example, a
        // raw offset of 3600000 and utc 90000000 give 93600000 / 86400000 = 1, so dayMillis is
        // 86400000.
        final long dayMillis = (utcMillis + zone.getRawOffset()) / 86400000L * 86400000L;
        if (dayMillis != dayStartMillis) {
            // Takes today's date from the real clock and clears the time fields, so
            // midnightCalendar holds local midnight of the current day.
            AppUtils2.midnightCalendar.setTime(new Date());
            AppUtils2.midnightCalendar.set(11, 0);
            AppUtils2.midnightCalendar.set(12, 0);
            AppUtils2.midnightCalendar.set(13, 0);
            AppUtils2.midnightCalendar.set(14, 0);
            dayStartMillis = dayMillis;
            // nowCalendar gets the full current date and time here, which getCurrentTime then
            // updates only in its time fields.
            AppUtils2.nowCalendar.setTime(new Date());
            System.currentTimeMillis();
            zone.getRawOffset();
        }
        return AppUtils2.midnightCalendar;
    }
    
    /**
     * Returns the same instance that the millis-based formatters rewrite under its own lock, so
     * callers that read it alongside them should synchronize on it.
     */
    public static Calendar getFormatCalendar() {
        return AppUtils2.formatCalendar;
    }
    
    /**
     * sb is always emptied first, whatever clear holds. The result is day/month/year, a space,
     * then the 12-hour time with its suffix.
     */
    public static String formatDateTime(final StringBuffer sb, final Calendar cal, boolean clear) {
    	sb.setLength(0);
    	AppUtils2.appendDate(sb, cal, false);
        sb.append(" ");
        AppUtils2.appendTimeAmPm(sb, cal, false);
        return sb.toString();
    }
    
    public static String formatDateTimeMillis(final long millis) {
        synchronized (AppUtils2.formatCalendar) {
            AppUtils2.sharedDate.setTime(millis);
            AppUtils2.formatCalendar.setTime(AppUtils2.sharedDate);
            AppUtils2.sharedBuffer.setLength(0);
            AppUtils2.appendDate(AppUtils2.sharedBuffer, AppUtils2.formatCalendar, false);
            AppUtils2.sharedBuffer.append(" ");
            AppUtils2.appendTimeAmPm(AppUtils2.sharedBuffer, AppUtils2.formatCalendar, false);
            return AppUtils2.sharedBuffer.toString();
        }
    }
    
    public static String formatDateTimeWithMillis(final long millis) {
        synchronized (AppUtils2.formatCalendar) {
            AppUtils2.sharedDate.setTime(millis);
            AppUtils2.formatCalendar.setTime(AppUtils2.sharedDate);
            AppUtils2.sharedBuffer.setLength(0);
            // The result has the form dd/MM/yyyy hh:mm.ss followed by the AM/PM string. The year
            // passes through twoDigits, which pads only values below 10, so it prints in full.
            AppUtils2.sharedBuffer.append(twoDigits(AppUtils2.formatCalendar.get(5)));
            AppUtils2.sharedBuffer.append("/");
            AppUtils2.sharedBuffer.append(twoDigits(1 + AppUtils2.formatCalendar.get(2)));
            AppUtils2.sharedBuffer.append("/");
            AppUtils2.sharedBuffer.append(twoDigits(AppUtils2.formatCalendar.get(1)));
            AppUtils2.sharedBuffer.append(" ");
            // Hour 0 of the 12-hour field prints as 12, so half past midnight reads 12:30.
            AppUtils2.sharedBuffer.append(twoDigits((0 == AppUtils2.formatCalendar.get(10)) ? 12 : AppUtils2.formatCalendar.get(10)));
            AppUtils2.sharedBuffer.append(":");
            AppUtils2.sharedBuffer.append(twoDigits(AppUtils2.formatCalendar.get(12)));
            AppUtils2.sharedBuffer.append(".");
            AppUtils2.sharedBuffer.append(twoDigits(AppUtils2.formatCalendar.get(13)));
            AppUtils2.sharedBuffer.append(LanguagePack.amPmStrings[AppUtils2.formatCalendar.get(9)]);
            return AppUtils2.sharedBuffer.toString();
        }
    }
    
    /**
     * The class lock guards sharedBuffer against the other synchronized methods of this class. The
     * lock on cal keeps its fields steady while they are read.
     */
    public static synchronized String formatDate(Calendar cal) {
        synchronized (cal) {
            AppUtils2.sharedBuffer.setLength(0);
            AppUtils2.sharedBuffer.append(twoDigits(cal.get(5)));
            AppUtils2.sharedBuffer.append("/");
            AppUtils2.sharedBuffer.append(twoDigits(1 + cal.get(2)));
            AppUtils2.sharedBuffer.append("/");
            AppUtils2.sharedBuffer.append(twoDigits(cal.get(1)));
            return AppUtils2.sharedBuffer.toString();
        }
    }
    
    public static synchronized String formatDateMillis(final long millis) {
        synchronized (AppUtils2.formatCalendar) {
            AppUtils2.sharedDate.setTime(millis);
            AppUtils2.formatCalendar.setTime(AppUtils2.sharedDate);
            AppUtils2.sharedBuffer.setLength(0);
            AppUtils2.sharedBuffer.append(twoDigits(AppUtils2.formatCalendar.get(5)));
            AppUtils2.sharedBuffer.append("/");
            AppUtils2.sharedBuffer.append(twoDigits(1 + AppUtils2.formatCalendar.get(2)));
            AppUtils2.sharedBuffer.append("/");
            AppUtils2.sharedBuffer.append(twoDigits(AppUtils2.formatCalendar.get(1)));
            return AppUtils2.sharedBuffer.toString();
        }
    }
    
    /**
     * With a null sb a new buffer is used. When clear is false, the returned String is the whole
     * buffer content, not only the appended date.
     */
    public static String appendDate(StringBuffer sb, final Calendar cal, boolean clear) {
    	if (sb == null)
    		sb=new StringBuffer();
        if (clear) {
            sb.setLength(0);
        }
        sb.append(twoDigits(cal.get(5)));
        sb.append("/");
        sb.append(twoDigits(1 + cal.get(2)));
        sb.append("/");
        sb.append(twoDigits(cal.get(1)));
        return sb.toString();
    }
    
    public static String formatTime24(final long millis) {
        synchronized (AppUtils2.formatCalendar) {
            AppUtils2.sharedBuffer.setLength(0);
            AppUtils2.sharedDate.setTime(millis);
            AppUtils2.formatCalendar.setTime(AppUtils2.sharedDate);
            AppUtils2.sharedBuffer.setLength(0);
            // Uses the 24-hour field, so no hour replacement and no suffix apply.
            final int hour24 = AppUtils2.formatCalendar.get(11);
            AppUtils2.sharedBuffer.append(twoDigits(hour24));
            AppUtils2.sharedBuffer.append(":");
            AppUtils2.sharedBuffer.append(twoDigits(AppUtils2.formatCalendar.get(12)));
            return AppUtils2.sharedBuffer.toString();
        }
    }
    
    public static String formatTimeHms(final long timeMillis) {
        synchronized (AppUtils2.formatCalendar) {
            AppUtils2.sharedBuffer.setLength(0);
            AppUtils2.sharedDate.setTime(timeMillis);
            AppUtils2.formatCalendar.setTime(AppUtils2.sharedDate);
            AppUtils2.sharedBuffer.setLength(0);
            final int hour = AppUtils2.formatCalendar.get(11);
            // This reads the 24-hour field but still shows 0 as 12, so 00:05:09 prints as
            // 12:05:09, and 13 stays 13.
            AppUtils2.sharedBuffer.append(twoDigits((0 == hour) ? 12 : hour));
            AppUtils2.sharedBuffer.append(":");
            AppUtils2.sharedBuffer.append(twoDigits(AppUtils2.formatCalendar.get(12)));
            AppUtils2.sharedBuffer.append(":");
            AppUtils2.sharedBuffer.append(twoDigits(AppUtils2.formatCalendar.get(13)));
            return AppUtils2.sharedBuffer.toString();
        }
    }
    
    public static String formatTime12(final long timeMillis) {
        synchronized (AppUtils2.formatCalendar) {
            AppUtils2.sharedBuffer.setLength(0);
            AppUtils2.sharedDate.setTime(timeMillis);
            AppUtils2.formatCalendar.setTime(AppUtils2.sharedDate);
            AppUtils2.sharedBuffer.setLength(0);
            final int hour = AppUtils2.formatCalendar.get(10);
            AppUtils2.sharedBuffer.append(twoDigits((0 == hour) ? 12 : hour));
            AppUtils2.sharedBuffer.append(":");
            AppUtils2.sharedBuffer.append(twoDigits(AppUtils2.formatCalendar.get(12)));
            return AppUtils2.sharedBuffer.toString();
        }
    }
    
    /**
     * Writes into sharedBuffer without taking any lock.
     */
    public static String formatTimeAmPm(final Calendar cal) {
        AppUtils2.sharedBuffer.setLength(0);
        final int hourInt = cal.get(10);
        AppUtils2.sharedBuffer.append(twoDigits((0 == hourInt) ? 12 : hourInt));
        AppUtils2.sharedBuffer.append(":");
        AppUtils2.sharedBuffer.append(AppUtils2.twoDigits(cal.get(12)));
        AppUtils2.sharedBuffer.append(LanguagePack.amPmStrings[cal.get(9)]);
        return AppUtils2.sharedBuffer.toString();
    }
    
    /**
     * sb must not be null. It is appended to and returned in full unless clear empties it first.
     */
    public static String appendTimeAmPm(StringBuffer sb, final Calendar cal, boolean clear) {
        if (clear) {
            sb.setLength(0);
        }
        final int hourInt = cal.get(10);
        sb.append(twoDigits((0 == hourInt) ? 12 : hourInt));
        sb.append(":");
        sb.append(twoDigits(cal.get(12)));
        // The AM_PM field is 0 or 1, so LanguagePack.amPmStrings needs at least two entries.
        sb.append(LanguagePack.amPmStrings[cal.get(9)]);
        return sb.toString();
    }
    
    /**
     * Returns null on any failure, such as a missing resource, so callers must check the result.
     */
    public static Image createImage(String fileName) {
    	Image i=null;
    	try {
			i= Image.createImage(fileName);
        }
        catch (Throwable t) {
        }        
        return i;
    }
    
    /**
     * Runs the navigator's handler once on a new named thread with mode 1, passing eventType as
     * the index. An exception thrown by the handler ends only that thread.
     */
    public static Thread startThread(final Navigator navigator, final int eventType, final Object details, final String tag) {
        final Thread thread = new Thread(new ActionTask(navigator, 1, eventType, details), tag);
        thread.start();
        return thread;
    }
    
    /**
     * Returns false instead of throwing when the platform rejects the option or its value.
     */
    public static boolean setSocketOption(final SocketConnection sc, final byte pkt, final int len) {
        try {
            sc.setSocketOption(pkt, len);
            return true;
        }
        catch (Throwable t) {
            return false;
        }
    }
    
    /**
     * Pads with one leading zero when value is below 10, so 7 gives 07 and 12 stays 12. A negative
     * value also gets the prefix, so -3 gives 0-3.
     */
    public static String twoDigits(final int value) {
        final StringBuffer sb = new StringBuffer(2);
        if (value - 10 < 0) {
            sb.append('0');
        }
        sb.append(value);
        return sb.toString();
    }
    
    /**
     * An empty array returns Integer.MIN_VALUE, and a null array throws NullPointerException.
     */
    public static int maxOf(final int[] array) {
        int max = Integer.MIN_VALUE;
        for (int i = 0; i < array.length; ++i) {
            if (array[i] > max) {
                max = array[i];
            }
        }
        return max;
    }
    
    /**
     * Decode a byte array into a String with the given encoding, falling back
     * to the platform default encoding on failure.
     *
     * @param bytes    are the bytes to pick up
     * @param encoding is the encoding scheme
     * @return the resulting String.
     */
    public static String decodeString(byte[] bytes, String encoding) {
        String result;
        try {
            result = new String(bytes, encoding);
        } catch (Throwable t) {
            // The fallback can still throw if bytes is null, because the second constructor is
            // outside the try.
            result = new String(bytes);
        }
        return result;
    }

    /**
     * Encode a String to a byte array with the given encoding, falling back
     * to the platform default encoding if it is unsupported.
     *
     * @param s        is the string
     * @param encoding is the encoding scheme
     * @return the resulting string as a byte array.
     */
    public static byte[] encodeString(String s, String encoding) {
        try {
            return s.getBytes(encoding);
        } catch (UnsupportedEncodingException e) {
            // Only an unsupported encoding is caught. A null s still throws NullPointerException.
            return s.getBytes();
        }
    }
    
    public static int parseInt(String s, int defaultValoo) {
        try {
            // Only one leading plus sign is removed before parsing. A null s throws inside the try
            // and yields the default.
            if (s.startsWith("+")) {
                s = s.substring(1);
            }
            return Integer.parseInt(s);
        }
        catch (Throwable t) {
            return defaultValoo;
        }
    }
    
    public static long parseLongOr(String s, long defaultValoo) {
        try {
            if (s.startsWith("+")) {
                s = s.substring(1);
            }
            return Long.parseLong(s);
        }
        catch (Throwable t) {
            return defaultValoo;
        }
    }
    
    /**
     * Only null and the empty string count as empty. A string of spaces returns true.
     */
    public static boolean isNotEmpty(String s) {
        boolean bool;
        if (s != null && !"".equals(s)) {
            bool = true;
        }
        else {
            bool = false;
        }
        return bool;
    }
    
    /**
     * Close a connection with a catch-all.
     *
     * @param conn is the connection to close.
     */
    public static void closeConnection(Connection conn) {
        try {
            if (conn != null) {
                conn.close();
            }
        } catch (Throwable t) {
        }
    }
    
    public static void closeStream(InputStream is) {
        try {
            if (is != null) {
                is.close();
            }
        }
        catch (Throwable t) {
        }
    }
    
    public static void closeOutputStream(OutputStream os) {
        try {
            if (os != null) {
                os.close();
            }
        }
        catch (Throwable t) {
        }
    }
    
    public static void waitOn(Object o, final long timeOutMillis) {
        try {
            synchronized (o) {
                // A timeout of 0 waits until notified. An interrupt is caught and printed, so the
                // caller cannot tell a timeout from an interrupt.
                o.wait(timeOutMillis);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    
    /**
     * Below 1024 the result is in bytes. Up to 1024 KB it is in KB, and above that in MB, so
     * 1048576 prints as 1024.0 KB. The fraction is hundredths and is not zero-padded: 1536 gives
     * 1.50 KB, but 1100 gives 1.7 KB because 76*100/1024 is 7.
     */
    public static String formatSize(final long n) {
        final long kb = n / 1024L;
        String size;
        if (kb < 1L) {
            size = new StringBuffer().append(n).append(" bytes").toString();
        }
        else {
            final long kbFraction = n % 1024L * 100L / 1024L;
            size = new StringBuffer().append(kb).append(".").append(kbFraction).append(" KB").toString();
        }
        if (kb > 1024L) {
            final long mb = n / 1048576L;
            final long mbFraction = n % 1048576L * 100L / 1048576L;
            size = new StringBuffer().append(mb).append(".").append(mbFraction).append(" MB").toString();
        }
        return size;
    }
    
    public static int[] growIntArray(final int[] original, final int additional) {
        // The new length is the second argument, not the old length plus it. arraycopy throws if
        // that is smaller than original.length.
        final int[] newArray = new int[additional];
        System.arraycopy(original, 0, newArray, 0, original.length);
        return newArray;
    }
    
    public static void storeString(final int pkt, final String string) {
        // the string is always stored under key 100
        final Integer key = new Integer(100);
        // Each call replaces the previously stored string.
        AppUtils2.cache.put(key, string);
    }
    
    /**
     * Call notifyAll synchronized.
     *
     * @param o is the object to notify
     */
    public static void notifyAllOn(Object o) {
        synchronized (o) {
            o.notifyAll();
        }
    }
    
    /**
     * Close a RecordStore and catch exception.
     *
     * @param rs is the record store to close
     */
    public static void closeRecordStore(RecordStore rs) {
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (RecordStoreException e) {
        }
    }
    
    /**
     * Nearest-neighbour scaling done in two passes, first width and then height, using 16.16
     * fixed-point steps. width and height must be positive, or the divisions throw.
     */
    public static Image scaleImage(final Image image, final int width, final int height) {
        final int sourceWidth = image.getWidth();
        final int sourceHeight = image.getHeight();
        final Image partialScaleImage = Image.createImage(width, sourceHeight);
        final Graphics partialScaleGraphics = partialScaleImage.getGraphics();
        // For example, a source width of 100 scaled to 50 gives dxa = 2 << 16. dx1 starts at half
        // a step, 65536, so destination columns take source columns 1, 3, 5 and so on.
        final int dxa = (sourceWidth << 16) / width;
        int dx1 = dxa >> 1;
        for (int x = 0; x < width; ++x) {
            partialScaleGraphics.setClip(x, 0, 1, sourceHeight);
            // The clip limits drawing to column x. Shifting the whole image left by dx1 >> 16
            // places the chosen source column there. Anchor 20 is TOP|LEFT.
            partialScaleGraphics.drawImage(image, x - (dx1 >> 16), 0, 20);
            dx1 += dxa;
        }
        final Image scaledImage = Image.createImage(width, height);
        final Graphics scaledGraphics = scaledImage.getGraphics();
        final int dya = (sourceHeight << 16) / height;
        int dy1 = dya >> 1;
        for (int y = 0; y < height; ++y) {
            scaledGraphics.setClip(0, y, width, 1);
            scaledGraphics.drawImage(partialScaleImage, 0, y - (dy1 >> 16), 20);
            dy1 += dya;
        }
        return scaledImage;
    }
    
    /**
     * Returns the shared Calendar created with the device's default settings.
     */
    public static Calendar getLocalCalendar() {
        return AppUtils2.localCalendar;
    }
    
    public static boolean parseBoolean(final String string) {
        // Case-sensitive, so "TRUE" and null both give false.
        return "true".equals(string);
    }
    
}
