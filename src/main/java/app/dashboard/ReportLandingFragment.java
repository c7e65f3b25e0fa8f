/*
 * Shows a report landing screen of three buttons. Each button asks MainActivity.getInstance2() to
 * navigate with a fixed code and a null argument: 7, 8 and 9 for the today, weekly and missed
 * buttons. onCreateView inflates the layout and hands it to bindButtons, which finds the buttons
 * and attaches their listeners.
 */
package app.dashboard;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import app.dialog.IdLabels;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.staging.R;

public class ReportLandingFragment extends Fragment implements IdLabels {
    View rootView;
    private Button todayButton;
    private Button weeklyButton;
    private Button missedButton;
    Context context;


    /**
     * Must run on the freshly inflated view before it is returned. The anonymous listeners forward
     * to static handlers, so a click reads or writes no fragment field.
     */
    private void bindButtons(View rootView) {
        this.rootView = rootView;
        todayButton = (Button) rootView.findViewById(R.id.report_today_task);
        weeklyButton = (Button) rootView.findViewById(R.id.report_weekly_task);
        missedButton = (Button) rootView.findViewById(R.id.report_missed_task);

        todayButton.setOnClickListener(new View.OnClickListener() {
                                           @Override
                                           public void onClick(View v) {
                                               onTodayClicked(v);
                                           }
                                       }
        );
        weeklyButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                onWeeklyClicked(v);
                                            }
                                        }
        );

        missedButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                onMissedClicked(v);
                                            }
                                        }
        );
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.report_landing, container, false);
        // Taken from MainActivity.getInstance2() rather than from getActivity(), and it is the
        // application context, not an activity.
        this.context = MainActivity.getInstance2().getApplicationContext();


        bindButtons(view);

        return view;
    }


    /**
     * Static and independent of this fragment instance; only the number passed to navigateTo picks
     * the destination.
     */
    private static void onTodayClicked(View view) {
        MainActivity.getInstance2().navigateTo(7, null);
    }

    private static void onWeeklyClicked(View view) {
        MainActivity.getInstance2().navigateTo(8, null);
    }

    private static void onMissedClicked(View view) {
        MainActivity.getInstance2().navigateTo(9, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
