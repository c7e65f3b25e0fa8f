/*
 * Shows the language names from a string array as a list and marks one row as chosen. The next
 * button stores the matching language key, switches the app locale and navigates to the main
 * screen. Display names and keys come from two arrays read by the same index, so a row's position
 * picks its key. Taps only change selectedIndex and redraw; nothing is saved until the next button
 * is pressed.
 */
package app.log;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.staging.R;

import app.util.AppHelper;
import app.util.SessionUtils;

/**
 * Lets the user pick the app language.
 */
public class LanguageFragment extends Fragment {


    private RecyclerView recyclerView;
    /**
     * Holds the display names; setupList replaces it with the resource array, and the adapter
     * reads this field directly for both row text and item count.
     */
    ArrayList<String> languages = new ArrayList<>();
    /**
     * Minus one means no row has been tapped on this screen. The adapter then marks the saved language,
     * or the first row when none is saved.
     */
    int selectedIndex = -1;

    public LanguageFragment() {
        // Required empty public constructor
    }


    /**
     * Must run on the inflated layout, and recyclerView has to be set before setupList attaches
     * the adapter to it.
     */
    private void initViews(final View view) {
        recyclerView = view.findViewById(R.id.recycleLanguages);

        Button languageNext = view.findViewById(R.id.languageNext);
        languageNext.setOnClickListener(v -> onNextClicked(v));

        setupList();

    }

    private void onNextClicked(final View v) {
        String saved = SessionUtils.getStringPreference("language");
        // Keeps the saved key when no row was tapped and one is saved; otherwise takes the key at
        // the tapped index. Example: nothing tapped and nothing saved gives Math.max(-1, 0) = 0,
        // the first key, which is the row the adapter marks by default.
        String locale = selectedIndex < 0 && !saved.isEmpty() ? saved
                : AppHelper.getStringArrayItem(MainActivity.getInstance2(), R.array.language_option_key, Math.max(selectedIndex, 0));
        // The locale is applied before it is stored and before navigation, so the resources are
        // already switched when the main screen is shown.
        applyLocale(locale);
        SessionUtils.putStringPreference("language", locale);
        goToMain();
    }

    private void applyLocale(String locale) {
        // The key string is used as the language code, and both the default locale and this
        // fragment's resources are switched to it.
        Locale localeOb = new Locale(locale);
        Locale.setDefault(localeOb);
        Configuration configuration = new Configuration();
        configuration.locale = localeOb;
        getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());
    }

    private void setupList() {
        String[] languagesArray = getResources().getStringArray(R.array.language_option);
        languages = new ArrayList<>(Arrays.asList(languagesArray));

        LanguageAdapter adapter = new LanguageAdapter(languages);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(MainActivity.getInstance2()));
        adapter.notifyDataSetChanged();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.language_fragment, container, false);

        initViews(view);
        return view;
    }

    private void goToMain() {
        MainActivity.getInstance2().navigateTo(0, null);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    private class LanguageAdapter extends RecyclerView.Adapter<LanguageViewHolder> {

        public LanguageAdapter(List<String> languages) {
        }

        @Override
        public LanguageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.language_selection, parent, false);
            return new LanguageViewHolder(view);
        }

        @Override
        public void onBindViewHolder(LanguageViewHolder holder, int position) {
            String contentRow = languages.get(position);
            String language = SessionUtils.getStringPreference("language");
            holder.languageName.setText(contentRow);
            // Hidden first because a recycled holder may still show the icon from the row it
            // showed before.
            holder.selectedIcon.setVisibility(View.GONE);
            // A tapped row wins; with no tap, the row at the saved key's index in the key array is
            // marked, and with nothing saved the first row.
            if(selectedIndex >= 0) {
                if(position == selectedIndex) {
                    holder.selectedIcon.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (language.isEmpty()) {
                    if (position == 0) {
                        holder.selectedIcon.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (AppHelper.indexOfArrayItem(MainActivity.getInstance2(), R.array.language_option_key, language) == position) {
                        holder.selectedIcon.setVisibility(View.VISIBLE);
                    }
                }
            }
            holder.bindPosition(position);
            // The listener captures the saved key as it was read at this bind.
            holder.languageName.setOnClickListener(v -> onItemClicked(language, holder, v));
        }



        private void onItemClicked(final String language, final LanguageViewHolder holder, final View v) {
            final String newLanguage = holder.languageName.getText().toString();
            // A tap is ignored when the row text equals that saved value, ignoring case; otherwise
            // the row's current adapter position becomes the selection.
            if (!language.equalsIgnoreCase(newLanguage)) {
                selectedIndex = holder.getAdapterPosition();
                // Rebinds every row so the icon moves from the old row to the new one.
                notifyDataSetChanged();
            }
        }

        @Override
        public int getItemCount() {
            return languages.size();
        }
    }

    public class LanguageViewHolder extends RecyclerView.ViewHolder {
        TextView languageName;
        ImageView selectedIcon;


        public LanguageViewHolder(View itemView) {
            super(itemView);
            languageName = itemView.findViewById(R.id.languageName);
            selectedIcon = itemView.findViewById(R.id.languageSelected);
        }

        public void bindPosition(int position) {
        }

    }

}
