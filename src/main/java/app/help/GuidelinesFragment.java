/*
 * Shows the Guidelines media items for one disease category as a grid of tappable tiles.
 * onCreateView reads the category key stored under "mySavedKey" in the "FirstLevelStepper"
 * preferences. selectCategory maps that key to a category name, loadPages fills contentPages from
 * the content_page table and sets pageCount, and populateRows builds that many table rows of up to
 * six tiles. A tap on a tile passes the item's name and file type to MainActivity's openMedia. A
 * key that matches none of the six known values leaves the table without rows.
 */
package app.help;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.staging.R;
import org.daldanex.ncd.common.ormlite.content_page;

import app.util.AppHelper;

public class GuidelinesFragment extends Fragment {


    /**
     * Inflated layout; populateRows finds the table through this field, so it must be set before
     * selectCategory runs.
     */
    private View rootView;
    /**
     * Items for the current category, replaced by a fresh list on each loadPages call; tile
     * listeners read it at click time, not when they are built.
     */
    private List<content_page> contentPages;
    /**
     * Short category key taken from preferences in onCreateView.
     */
    String categoryKey = null;
    private int itemCount;
    /**
     * Number of rows populateRows builds: the item count divided by six, rounded up, with a floor
     * of one.
     */
    private int pageCount;

    /**
     * Builds eventRowCount rows and fills them left to right from contentPages; eventIndex keeps
     * counting across rows, so row i holds items 6i to 6i+5.
     */
    private void populateRows(int eventRowCount) {
        TableLayout tl = rootView.findViewById(R.id.table_layout_guidelines);
        int eventIndex = 0;
        for (int i = 0; i < eventRowCount; i++) {
            TableRow row = new TableRow(getActivity().getApplicationContext());
            TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
                    0, 1);
            params.setMargins(0, 10, 0, 10);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setLayoutParams(params);
            // With a weight sum of six, and each tile given zero width and weight one, every tile
            // takes a sixth of the row, so a short last row keeps its tiles the same size instead
            // of stretching them.
            row.setWeightSum(6.0f);
            for (int j = 0; j < 6; j++) {
                // Slots past the end of the list get no tile, but eventIndex still advances, so
                // the last row just ends early. With 8 items, the second row holds indices 6 and 7
                // and leaves four slots empty.
                if (eventIndex < contentPages.size()) {
                    LinearLayout ll = new LinearLayout(getActivity().getApplicationContext());
                    TableRow.LayoutParams params_linearlayout =
                            new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 1);
                    params_linearlayout.setMargins(5, 10, 5, 10);
                    ll.setLayoutParams(params_linearlayout);
                    ll.setOrientation(LinearLayout.VERTICAL);
                    ll.setBackgroundColor(getResources().getColor(R.color.white));

                    final ImageView imageView = new ImageView(getActivity().getApplicationContext());

                    imageView.setPadding(12, 12, 12, 8);

                    // Only a file type equal to pdf, ignoring case, gets the PDF icon; every other
                    // type shows the video icon.
                    if (contentPages.get(eventIndex).getFile_type().equalsIgnoreCase("pdf")) {
                        imageView.setImageDrawable(getResources().getDrawable(R.drawable.icon_pdf));
                    } else {
                        imageView.setImageDrawable(getResources().getDrawable(R.drawable.icon_video));
                    }

                    imageView.setMinimumHeight(80);
                    imageView.setMinimumWidth(80);

                    final TextView lang_textView = new TextView(getActivity().getApplicationContext());
                    lang_textView.setPadding(10, 5, 10, 5);
                    lang_textView.setEllipsize(TextUtils.TruncateAt.END);
                    lang_textView.setEms(10);
                    lang_textView.setTextColor(getResources().getColor(R.color.darkgrey));
                    lang_textView.setTextSize(14);
                    lang_textView.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
                    String lang = contentPages.get(eventIndex).getLang();
                    lang_textView.setText(lang);

                    TextView eventName = new TextView(getActivity().getApplicationContext());
                    eventName.setEllipsize(TextUtils.TruncateAt.END);
                    // Caption is the name, a dot, then the file type; a name guide with type pdf
                    // reads guide.pdf.
                    eventName.setText(contentPages.get(eventIndex).getName().concat(".").concat(contentPages.get(eventIndex).getFile_type()));
                    eventName.setEms(10);
                    eventName.setTextSize(16);
                    eventName.setPadding(10, 0, 10, 10);
                    eventName.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);

                    lang_textView.setEllipsize(TextUtils.TruncateAt.END);

                    eventName.setTextColor(getResources().getColor(R.color.black));


                    ll.addView(imageView);
                    ll.addView(lang_textView);
                    ll.addView(eventName);

                    row.addView(ll);
                    // Final copy of the loop index, because eventIndex keeps changing and the
                    // listener must refer to the item this tile was built for.
                    final int pageIndex = eventIndex;
                    ll.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            MainActivity.getInstance2().openMedia(contentPages.get(pageIndex).getName(),contentPages.get(pageIndex).getFile_type());
                        }

                    });

                }

                eventIndex++;
            }
            // Inserting at index i keeps the rows in build order at the top of the table, ahead of
            // any children the layout itself declares.
            tl.addView(row, i);

        }
    }

    /**
     * Maps each of the six short keys to the category name that loadPages looks up, then builds
     * the grid; any other key does nothing.
     */
    private void selectCategory(View view) {
        if (categoryKey != null) {
            if (categoryKey.equals("gen")) {
                loadPages("General");
                populateRows(pageCount);
            } else if (categoryKey.equals("hyp")) {
                loadPages("Hypertension");

                populateRows(pageCount);
            } else if (categoryKey.equals("dia")) {
                loadPages("Diabetes");
                populateRows(pageCount);
            } else if (categoryKey.equals("oral")) {
                loadPages("Oral");
                populateRows(pageCount);
            } else if (categoryKey.equals("breast")) {
                loadPages("Breast");
                populateRows(pageCount);
            } else if (categoryKey.equals("cerv")) {
                loadPages("Cervical");
                populateRows(pageCount);
            }
        }
    }

    /**
     * Loads the Guidelines items for one category and sets itemCount and pageCount. The name is
     * turned into a disease code through AppHelper.diseaseCodes and matched against the disease
     * column.
     */
    private void loadPages(String category) {
        contentPages = new ArrayList<>();
        Cursor cursor = MainActivity.getInstance2().getDatabaseHelper().getdbInstance()
                .rawQuery("SELECT * FROM " + "content_page"
                +" WHERE disease='"+ AppHelper.diseaseCodes.get(category)+"' AND category='Guidelines'", null);
        // moveToFirst returns false for an empty result, so the list stays empty and pageCount
        // falls to one.
        if (cursor.moveToFirst()) {
            do {
                content_page cp = new content_page();
               // Only lang, name and file_type are copied; getColumnIndexOrThrow throws if a
               // column is absent.
               cp.setLang(cursor.getString(cursor.getColumnIndexOrThrow("lang")));
               cp.setName(cursor.getString(cursor.getColumnIndexOrThrow("name")));
               cp.setFile_type(cursor.getString(cursor.getColumnIndexOrThrow("file_type")));
                contentPages.add(cp);
            } while (cursor.moveToNext());
        }
        // The rows are already copied into contentPages, so the cursor is no longer needed.
        if (!cursor.isClosed()) {
            cursor.close();
        }
        // Rows of six items each, always at least one row.
        itemCount = contentPages.size();
        int remainder = itemCount % 6;
        int quotient = itemCount / 6;
        // For 13 items the quotient is 2 and the remainder 1, giving 3 rows; 12 items give exactly
        // 2; 5 items give 1; 0 items also give 1, and that row stays empty.
        if (quotient == 0) {
            pageCount = 1;
        } else if (remainder > 0) {
            pageCount = quotient + 1;
        } else {
            pageCount = quotient;
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Same file and key that HelpMainFragment writes before this page is built.
        SharedPreferences sharedpreferences = getActivity().getSharedPreferences("FirstLevelStepper", Context.MODE_PRIVATE);
        // When nothing is stored, the "txt" default matches no category, and the table gets no
        // rows.
        categoryKey = sharedpreferences.getString("mySavedKey", "txt");
        rootView = inflater.inflate(R.layout.help_guidelines, container, false);
        // Runs after rootView is assigned, because populateRows reaches the table through that
        // field.
        selectCategory(rootView);
        return rootView;
    }

}
