package geometry;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

//--------------------------------------------------------------------------------------------------
// Default names for saved files, photos and export folders: the current date and time, with a
// counter added when a name was already given out in the same second.
public abstract class NameGenerator {

    private static String lastName;
    private static int repeats;

    /**
     * Synchronized, so two threads in the same second get different names.
     */
    public static synchronized String generate() {
        // A new formatter on each call, since SimpleDateFormat is not thread-safe. Locale.US keeps
        // the digits ASCII whatever the device locale.
        String name = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        if (name.equals(lastName)) {
            // The second name in a second gets _1, the third _2. The counter restarts when the
            // second changes.
            return name + "_" + (++repeats);
        }
        lastName = name;
        repeats = 0;
        return name;
    }

    public static boolean isEmpty(String text) {
        return text == null || text.length() == 0;
    }
}
