/*
 * Builds a scrolling list in code, with one tappable TextView for each content_page row that
 * matches the chosen disease code and the category "Application Help". Each row is labelled
 * name.fileType, and a tap passes the name and type to MainActivity.openMedia.
 */
package app.help;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.daldanex.ncd.anm.MainActivity;

import app.util.AppHelper;

/**
 * The help tab "Application Help": the content pages of category 'Application Help' for the
 * disease category chosen on the help screen (key "mySavedKey" in "FirstLevelStepper"), one line
 * each; a tap opens the file.
 */
public class AppHelpFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no key saved, "txt" is used and looked up in diseaseCodes like any other key.
        // String.valueOf turns a missing map entry into the text "null" rather than throwing.
        String categoryKey = requireActivity().getSharedPreferences("FirstLevelStepper", Context.MODE_PRIVATE)
                .getString("mySavedKey", "txt");
        ScrollView scroll = new ScrollView(inflater.getContext());
        LinearLayout list = new LinearLayout(inflater.getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list);
        Cursor cursor = MainActivity.getInstance2().getDatabaseHelper().getdbInstance()
                .rawQuery("SELECT name, file_type FROM content_page WHERE disease = ? AND category = ?",
                        new String[]{String.valueOf(AppHelper.diseaseCodes.get(categoryKey)), "Application Help"});
        while (cursor.moveToNext()) {
            final String name = cursor.getString(0);
            final String fileType = cursor.getString(1);
            TextView row = new TextView(inflater.getContext());
            row.setPadding(16, 16, 16, 16);
            row.setText(name + "." + fileType);
            row.setOnClickListener(v -> MainActivity.getInstance2().openMedia(name, fileType));
            list.addView(row);
        }
        // Closed once every row has been added; a query that matches nothing leaves an empty list.
        cursor.close();
        return scroll;
    }
}
