package widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import org.daldanex.ncd.anm.staging.R;

/**
 * Builds one extra-ID row of the enrolment form: the ID type, its value and a delete button.
 */
public class ExtraIdRowFactory {

    private final Context context;

    public ExtraIdRowFactory(Context context) {
        this.context = context;
    }

    public View create() {
        return LayoutInflater.from(context).inflate(R.layout.extra_id_row, null, false);
    }
}
