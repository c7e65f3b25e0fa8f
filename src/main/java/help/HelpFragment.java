/*
 * Builds the help-and-support screen and turns each send into a stored help ticket. The screen
 * lists the support codes, then the click handler checks that a topic is chosen, writes a
 * help_tickets row whose message is a JSON object, starts InternetService and clears the
 * description for the next request.
 */
package help;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import org.daldanex.ncd.anm.staging.R;
import org.daldanex.ncd.base.services.InternetService;
import org.daldanex.ncd.common.ormlite.help_tickets;
import org.daldanex.ncd.anm.MainActivity;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;
import java.util.UUID;

import app.help.HelpRadioAdapter;
import app.util.AppHelper;

/**
 * Help and support (screen 19): the user picks what the problem concerns from the help-support
 * codes (HelpRadioAdapter over AppHelper.helpSupportCodes), describes it and sends it. The ticket
 * is stored in help_tickets, with its message as JSON, and InternetService uploads the stored
 * tickets.
 */
public class HelpFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_help_support, container, false);
        // The selection lives in static state in HelpRadioAdapter, so it is cleared here; without
        // this, a topic picked on an earlier visit would pass the check below.
        HelpRadioAdapter.resetSelection();
        ((ListView) view.findViewById(R.id.help_support_list))
                .setAdapter(new HelpRadioAdapter(new ArrayList<>(AppHelper.helpSupportCodes.keySet())));
        EditText description = view.findViewById(R.id.help_support_description);
        view.findViewById(R.id.help_support_submit).setOnClickListener(v -> {
            // A selected id of 0 means no topic is chosen; the handler stops before any row is
            // created.
            if (HelpRadioAdapter.getSelectedId() == 0) {
                Toast.makeText(requireContext(), R.string.help_support_choose, Toast.LENGTH_SHORT).show();
                return;
            }
            help_tickets ticket = new help_tickets();
            // A random UUID gives each ticket its own key, so sending the same text twice stores
            // two rows.
            ticket.setId(UUID.randomUUID().toString());
            ticket.setCreated_time(new Date());
            ticket.setSubcenter_id(AppHelper.getSubcenter());
            try {
                // The message carries the topic id, the typed text (possibly empty) and the
                // current user's id.
                ticket.setMessage(new JSONObject().put("help_support_id", HelpRadioAdapter.getSelectedId())
                        .put("description", description.getText().toString())
                        .put("user_id", AppHelper.getCurrentUser().getId()).toString());
            } catch (JSONException e) {
                e.getMessage();
            }
            MainActivity.getInstance2().getDatabaseHelper().getHelpTicketsTableRuntimeExceptionDao().create(ticket);
            // Started only after the row is created, so the service can find the new ticket when
            // it runs.
            requireContext().startService(new Intent(requireContext(), InternetService.class));
            Toast.makeText(requireContext(), R.string.help_support_sent, Toast.LENGTH_SHORT).show();
            // Only the text is cleared; the chosen topic stays selected, so a further send reuses
            // it.
            description.getText().clear();
        });
        return view;
    }
}
