package time;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Today's date as the screening forms parse it. */
public class TimeProvider {

    /** Today as dd-MM-yyyy. */
    public static String currentDate() {
        return new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH).format(new Date());
    }
}
