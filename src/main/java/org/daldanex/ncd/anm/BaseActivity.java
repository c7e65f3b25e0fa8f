/*
 * Base activity that builds and drives the shared options menu. onCreateOptionsMenu inflates it
 * and wires the workplan badge, the sync icon and the search box, and updateMenuVisibility then
 * hides entries by the current user's role and by the "anm_mobile" preference.
 * onOptionsItemSelected routes each pick to a HomeDialogs screen or to MainActivity navigation,
 * and most actions go through MainActivity.getInstance2(). Other classes reach this activity
 * through the static instance set in onCreate. The class also keeps the orientation preferences in
 * step, plays decrypted tutorial videos and runs name searches.
 */
package org.daldanex.ncd.anm;

import app.network.ServerAddress;
import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.dialog.AppDialogs;
import app.dialog.DateUtils;
import app.dialog.HomeDialogs;
import app.help.LandingFragment;
import app.util.AppHelper;
import app.util.FileCrypter;
import app.util.SessionUtils;
import app.util.StorageDirsKt;
import app.util.TxnFixer;

import download.DownloadTask;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import model.FacilityFlag;

import org.daldanex.ncd.anm.staging.R;
import org.daldanex.ncd.common.ormlite.lc_user;

public class BaseActivity extends AppCompatActivity {
   /**
    * Set to the most recently created activity in onCreate and null until then; the idle timer
    * reaches closeMenu through it.
    */
   private static BaseActivity instance = null;
    /**
     * Bundle supplied through setSavedState; it is passed only to the screen opened by the
     * menu_asha_workplan entry.
     */
    private Bundle savedState;
    SearchView.SearchAutoComplete searchInput;
    SearchView searchView;
    ArrayAdapter<String> searchAdapter;
    /**
     * Filled in onCreateOptionsMenu with the ids that setMenuItemsHidden turns visible again, so
     * that method must not run before the menu is created.
     */
    int[] menuItemIds;

    /**
     * Set in onCreateOptionsMenu. Every menu helper except closeMenu uses it without a null check,
     * so those helpers may only run once the menu exists.
     */
    public Menu optionsMenu;
  /**
   * Badge and icon views taken from the workplan and sync action views in onCreateOptionsMenu;
   * updateSyncStatus needs them set.
   */
  TextView workplanBadge;
  TextView syncBadge;
  ImageView syncIcon;

    /**
     * Used only to start a manual sync with the argument "M", both from the sync action view and
     * from the sync menu entry.
     */
    private LandingFragment syncManager = new LandingFragment();

    /**
     * Hides the entries left out of the phone layout. Only updateMenuVisibility calls it, for
     * users whose role is not 9 and when "anm_mobile" is true.
     */
    private void hideCommonMenuItems() {
        optionsMenu.findItem(R.id.menu_asha_format).setVisible(false);
        optionsMenu.findItem(R.id.menu_new_dashboard).setVisible(false);
        optionsMenu.findItem(R.id.menu_incentive_earned).setVisible(false);
        optionsMenu.findItem(R.id.menu_video).setVisible(false);
        optionsMenu.findItem(R.id.menu_workplan).setVisible(false);
        optionsMenu.findItem(R.id.menu_iec_guidelines).setVisible(false);
        optionsMenu.findItem(R.id.menu_help_and_support).setVisible(false);
        optionsMenu.findItem(R.id.menu_report).setVisible(false);
        optionsMenu.findItem(R.id.menu_incentive_earned).setVisible(false);

    }

    /**
     * Empty hook that runs at the end of onCreate, after the static instance is set; subclasses
     * override it for their setup.
     */
    public void initialize() {
    }


    public void setSavedState(Bundle state){
        this.savedState = state;
    }
    
    @SuppressLint("SetTextI18n")
    public void updateSyncStatus() {
        int individualsUpdated = AppHelper.getUpdatedIndividualSyncCount();

        if (individualsUpdated > 0) {
            this.syncIcon.setImageResource(R.drawable.sync_staus_due);
            this.syncBadge.setText(Integer.toString(individualsUpdated));
            this.syncBadge.setVisibility(View.VISIBLE);
        } else {
            SessionUtils.getBooleanPreference("syncStatus");
            this.syncIcon.setImageResource(R.drawable.sync_status_success);
            this.syncBadge.setVisibility(View.GONE);
        }
    }

    @SuppressLint({"SourceLockedOrientationActivity"})
    protected boolean configureOrientation() {
        String deviceConfiguration = SessionUtils.getStringPreference("device_configuration");
        if (!deviceConfiguration.isEmpty()) {
            if (deviceConfiguration.equalsIgnoreCase("Landscape")) {
                SessionUtils.putBooleanPreference("anm_mobile", false);
            } else {
                SessionUtils.putBooleanPreference("anm_mobile", true);
            }
        } else if (AppHelper.getScreenSizeInches(this) >= 6.99d || (getResources().getConfiguration().screenLayout & 15) > 3) {
            // Large screens default to landscape, phones to portrait
            SessionUtils.putBooleanPreference("anm_mobile", false);
            SessionUtils.putStringPreference("device_configuration", "Landscape");
        } else {
            SessionUtils.putBooleanPreference("anm_mobile", true);
            SessionUtils.putStringPreference("device_configuration", "Portrait");
        }
        return SessionUtils.getBooleanPreference("anm_mobile");
    }

    public void updateIncentiveMenuItem() {
        FacilityFlag facilityFlagData = DateUtils.INSTANCE.loadSubcenterData();
        // The entry is enabled only when subcenter data exists and its flag equals "1" (ignoring
        // case); null data or any other flag disables it.
        if (facilityFlagData == null || !facilityFlagData.getFlag().equalsIgnoreCase("1")) {
            optionsMenu.findItem(R.id.menu_incentive_earned).setEnabled(false);
        } else {
            optionsMenu.findItem(R.id.menu_incentive_earned).setEnabled(true);
        }
    }

    public void updateMenuVisibility() {
        // Without a non-empty app user id nothing is hidden. The method only hides entries and
        // never shows one, which is why setMenuItemsHidden makes the base ids visible before
        // calling it.
        if (!(MainActivity.getInstance2().getAppUserId() == null || MainActivity.getInstance2().getAppUserId().isEmpty())) {
            lc_user user = AppHelper.getCurrentUser();
            if (user != null) {
                // Role 9 keeps only the ASHA entries, every other role hides them
                if (user.getUser_role_id().intValue() == 9) {
                    this.optionsMenu.findItem(R.id.menu_asha_format).setVisible(false);
                    this.optionsMenu.findItem(R.id.menu_video).setVisible(false);
                    this.optionsMenu.findItem(R.id.menu_sync).setVisible(false);
                    this.optionsMenu.findItem(R.id.menu_workplan).setVisible(false);
                    this.optionsMenu.findItem(R.id.menu_dashboard).setVisible(false);
                    this.optionsMenu.findItem(R.id.menu_new_dashboard).setVisible(false);
                    this.optionsMenu.findItem(R.id.menu_sync_status).setVisible(false);
                    this.optionsMenu.findItem(R.id.menu_anm_profile).setVisible(false);
                    this.optionsMenu.findItem(R.id.menu_incentive_earned).setVisible(false);
                    this.optionsMenu.findItem(R.id.menu_report).setVisible(false);
                    this.optionsMenu.findItem(R.id.menu_via_trained).setVisible(false);
                    this.optionsMenu.findItem(R.id.menu_iec_guidelines).setVisible(false);
                    this.optionsMenu.findItem(R.id.menu_help_and_support).setVisible(false);
                    this.optionsMenu.findItem(R.id.menu_change_lang).setVisible(false);
                    this.optionsMenu.findItem(R.id.menu_contributor).setVisible(false);
                    this.optionsMenu.findItem(R.id.menu_logout).setVisible(false);
                    this.optionsMenu.findItem(R.id.menu_orientation).setVisible(false);
                } else {
                    this.optionsMenu.findItem(R.id.menu_asha_search).setVisible(false);
                    this.optionsMenu.findItem(R.id.menu_asha_change_lang).setVisible(false);
                    this.optionsMenu.findItem(R.id.menu_asha_dashboard).setVisible(false);
                    this.optionsMenu.findItem(R.id.menu_asha_logout).setVisible(false);
                    this.optionsMenu.findItem(R.id.menu_asha_village_prof).setVisible(false);
                    this.optionsMenu.findItem(R.id.menu_asha_workplan).setVisible(false);
                    // "anm_mobile" is the phone-layout flag written by configureOrientation and
                    // applyOrientation.
                    if (SessionUtils.getBooleanPreference("anm_mobile")) {
                        hideCommonMenuItems();
                    }
                }
            }
            // These two entries are hidden for every signed-in user whatever the role, even when
            // getCurrentUser returns null.
            this.optionsMenu.findItem(R.id.menu_enable_bioauth).setVisible(false);
            this.optionsMenu.findItem(R.id.menu_report).setVisible(false);
        }
    }

    /**
     * Needs optionsMenu to be set. menu_txn_fix is not in menuItemIds, so setMenuItemsHidden never
     * shows it again.
     */
    public void hideTxnFixItem() {
        this.optionsMenu.findItem(R.id.menu_txn_fix).setVisible(false);
    }

    protected void setMenuItemsHidden(int[] ids) {
        // Resets visibility in three steps: every id in menuItemIds becomes visible, each id in
        // ids is hidden, then the role rules run again. A null ids skips only the middle step.
        // Each id must exist in the inflated menu, because the result of findItem is used
        // directly. menu_logout, menu_via_trained, menu_txn_fix and menu_enable_bioauth are not in
        // menuItemIds, so the first step leaves them as they were.
        for (int i = 0; i < this.menuItemIds.length; i++) {
            this.optionsMenu.findItem(this.menuItemIds[i]).setVisible(true);
        }
        if (ids != null) {
            for (int itemId : ids) {
                this.optionsMenu.findItem(itemId).setVisible(false);
            }
        }
        updateMenuVisibility();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
       // Setting instance before initialize lets overriding hooks already reach getInstance.
       instance = this;
        initialize();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean loggedIn = true;
        this.optionsMenu = menu;
        String str = "language";
        // The stored language is applied before inflation, so the menu titles are read with that
        // locale.
        setLanguage(SessionUtils.getStringPreference(str));
        getMenuInflater().inflate(R.menu.mainmenu, menu);
        this.menuItemIds = new int[]{R.id.menu_asha_format, R.id.menu_video, R.id.menu_sync, R.id.menu_workplan, R.id.menu_dashboard, R.id.menu_anm_profile, R.id.menu_change_lang, R.id.menu_report, R.id.menu_contributor, R.id.menu_settings, R.id.menu_new_dashboard, R.id.menu_sync_status, R.id.menu_incentive_earned, R.id.menu_iec_guidelines, R.id.menu_fcm_messages, R.id.menu_help_and_support, R.id.menu_orientation, R.id.menu_asha_search, R.id.menu_asha_village_prof, R.id.menu_asha_dashboard, R.id.menu_asha_workplan, R.id.menu_asha_change_lang, R.id.menu_asha_logout, R.id.menu_data_transfer};



        // The workplan entry uses a custom action view, so its badge and its taps are wired here
        // to the listener set below.
        View view = MenuItemCompat.getActionView(menu.findItem(R.id.menu_workplan));
        this.workplanBadge = view.findViewById(R.id.workplan_badge);
        // A count of 5 shows "5" on the badge; a count of zero or less hides it.
        int pendingWorkplans = AppHelper.countFollowUpsDue();

        if (pendingWorkplans > 0) {
            this.workplanBadge.setText(Integer.toString(pendingWorkplans));
        } else {
            this.workplanBadge.setVisibility(View.GONE);
        }

        view.setOnClickListener(BaseActivity::onWorkplanClick);

        View workplanTitle = MenuItemCompat.getActionView(menu.findItem(R.id.menu_sync));
        this.syncIcon = workplanTitle.findViewById(R.id.iv_sync_option);
        this.syncBadge = workplanTitle.findViewById(R.id.sync_badge);

        // updateSyncStatus runs only after syncIcon and syncBadge are looked up, because it writes
        // to both.
        updateSyncStatus();
        updateMenuVisibility();
        workplanTitle.setOnClickListener(this::onSyncClick);

        boolean noUserId = MainActivity.getInstance2().getAppUserId() == null || MainActivity.getInstance2().getAppUserId().isEmpty();
        if (noUserId) {
            loggedIn = false;
        }
        // The incentive entry is updated only when MainActivity reports a non-empty user id.
        if (loggedIn) {
            updateIncentiveMenuItem();
        }

        // The search entry's SearchView and its text field are stretched to full width and given a
        // hint, a white dropdown and suggestion-click handling.
        MenuItem searchItem = menu.findItem(R.id.menu_asha_search);
        this.searchView = (SearchView) searchItem.getActionView();
        this.searchView.setMaxWidth(Integer.MAX_VALUE);
        this.searchInput = this.searchView.findViewById(R.id.search_src_text);
        this.searchInput.setMaxWidth(Integer.MAX_VALUE);
        this.searchInput.setHint(getString(R.string.search_by));
        this.searchInput.setDropDownBackgroundResource(R.color.white);

        this.searchInput.setOnItemClickListener(this::onSuggestionClicked);

        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // Suggestions are reloaded every time search expands, and a null result becomes an
                // empty list so the adapter is never built on null.
                ArrayList<String> suggestions = AppHelper.getAutofillNames();
                if (suggestions == null) {
                    suggestions = new ArrayList<>();
                }
                // Each expand replaces the adapter; refreshSearchSuggestions then edits whichever
                // adapter is current.
                searchAdapter = new ArrayAdapter(BaseActivity.this, android.R.layout.simple_list_item_1, suggestions);
                searchInput.setAdapter(searchAdapter);
                if (suggestions.size() > 0) {
                    searchAdapter.setNotifyOnChange(true);
                    searchAdapter.notifyDataSetChanged();
                }
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Returning true lets the search entry collapse.
                return true;
            }
        });

        this.searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
                // Returning false leaves text changes to SearchView's default handling.
                return false;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // A typed submit is unforced, so performSearch enforces its length checks.
                performSearch(false);
                return true;
            }
        });

        getSupportActionBar().setHomeAsUpIndicator(R.drawable.home_icon);
        return true;
    }

    private static void onWorkplanClick(View v) {
        HomeDialogs.openScreen8();
    }

    /**
     * A picked suggestion is copied into the field and searched with forced true, which skips the
     * empty and length checks.
     */
    private void onSuggestionClicked(AdapterView parent, View view, int pos, long id) {
        String str = (String) parent.getItemAtPosition(pos);
        this.searchInput.setText(str);
        performSearch(true);
    }

    private void onSyncClick(View v) {
        this.syncManager.triggerSync("M");
    }

    private void applyOrientation(String orientation) {
        // An empty choice does nothing. A value equal (ignoring case) to the orientation_landscape
        // string locks landscape, and anything else locks portrait. Both branches write the two
        // preferences that configureOrientation reads, set MainActivity's background to a bitmap
        // decoded for that layout and navigate to destination 1 before the tagged fragment is
        // refreshed.
        if (!orientation.isEmpty()) {
            if (orientation.equalsIgnoreCase(getResources().getString(R.string.orientation_landscape))) {
                // 0 and 1 are the Android landscape and portrait orientation constants.
                setRequestedOrientation(0);
                SessionUtils.putBooleanPreference("anm_mobile", false);
                SessionUtils.putStringPreference("device_configuration", "Landscape");
                MainActivity.getInstance2().setBackground(new BitmapDrawable(AppHelper.decodeSampledBitmap(getResources(), R.drawable.landing_page_bg, 2000, 1000)));
            } else {
                setRequestedOrientation(1);
                SessionUtils.putBooleanPreference("anm_mobile", true);
                SessionUtils.putStringPreference("device_configuration", "Portrait");
                MainActivity.getInstance2().setBackground(new BitmapDrawable(AppHelper.decodeSampledBitmap(getResources(), R.drawable.landing_bg_mobile, 1000, 500)));
            }
            MainActivity.getInstance2().navigateTo(1, null);
            // Detach and re-attach the fragment so it is laid out again
            Fragment cphm = MainActivity.getInstance2().getSupportFragmentManager().findFragmentByTag("CPHM_FRAGMENT");
            FragmentTransaction ft = MainActivity.getInstance2().getSupportFragmentManager().beginTransaction();
            ft.detach(cphm);
            ft.attach(cphm);
            ft.commit();
        }
    }

    @SuppressLint({"SourceLockedOrientationActivity"})
    private void showOrientationDialog() {
        // The dialog is shown on MainActivity and hands the chosen string to applyOrientation.
        new AppDialogs().showOrientationDialog(MainActivity.getInstance2(), getResources().getString(R.string.change_orientation), orientation -> applyOrientation(orientation));
    }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
        String str = "language";
        setLanguage(SessionUtils.getStringPreference(str));
        switch (item.getItemId()) {
            case android.R.id.home:
                HomeDialogs.showHomeConfirmation();
                return true;
            case R.id.menu_logout:
                HomeDialogs.showLogoutConfirmation();
                return true;
            case R.id.menu_orientation:
                showOrientationDialog();
                return true;
            case R.id.menu_asha_format:
                Bundle bundle = new Bundle();
                bundle.putString("FOR_SCREEN", "ASHA");
                MainActivity.getInstance2().navigateTo(4, bundle);
                MainActivity.getInstance2().setHeader(getResources().getString(R.string.search_individual_asha_format));
                return true;
            case R.id.menu_asha_logout:
                HomeDialogs.showLogoutConfirmation();
                return true;
            case R.id.menu_asha_change_lang:
                HomeDialogs.openLanguageSelection();
                return true;
            case R.id.menu_asha_village_prof:
                HomeDialogs.openScreen58();
                return true;
            // The search entry works through its action view listeners, so this case only consumes
            // the click.
            case R.id.menu_asha_search:
                return true;
           case R.id.menu_asha_dashboard:
                HomeDialogs.openScreen60();
               break;
           case R.id.menu_asha_workplan:
                HomeDialogs.openScreen62(this.savedState);
                break;
            case R.id.menu_change_lang:
                HomeDialogs.openLanguageSelectionFrom(getBaseContext());
                return true;

            case R.id.menu_dashboard:
                HomeDialogs.openScreen10();
                return true;
            case R.id.menu_enable_bioauth:
                HomeDialogs.showBioAuthPrompt();
                return true;
            case R.id.menu_anm_profile:
                HomeDialogs.openScreen13();
                return true;
            case R.id.menu_incentive_earned:
                HomeDialogs.openScreen18();
                return true;
            case R.id.menu_new_dashboard:
                HomeDialogs.openScreen20();
                return true;
            case R.id.menu_sync:
                // Same manual sync as tapping the sync action view.
                this.syncManager.triggerSync("M");
                return true;
            case R.id.menu_sync_status:
                HomeDialogs.openScreen14();
                return true;
            case R.id.menu_txn_fix:
                new TxnFixer().startFix(0);
                return true;
            case R.id.menu_video:
                HomeDialogs.refreshMainMenu();
                return true;
            case R.id.menu_help_and_support:
                HomeDialogs.openScreen19();
                return true;
            case R.id.menu_iec_guidelines:
                HomeDialogs.openScreen17();
                return true;
            case R.id.menu_contributor:
                HomeDialogs.openScreen12();
                return true;
            case R.id.menu_report:
               HomeDialogs.openScreen11();
                return true;
            case R.id.menu_via_trained:
                HomeDialogs.showVIAPopup();
                return true;
            case R.id.menu_fcm_messages:
                HomeDialogs.openScreen23();
                return true;
            case R.id.menu_data_transfer:
                MainActivity.getInstance2().navigateTo(59, null);
                return true;
          }


        return super.onOptionsItemSelected(item);
    }

    void setLanguage(String lang) {
        // Sets the default locale for the process and pushes a fresh Configuration with that
        // locale into the base context's resources, so strings loaded afterwards use it. Callers
        // pass the "language" preference.
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());
    }

    public void playVideo(File file) {

        // Every call decrypts into the same temp.mp4 path in the cache directory and plays that
        // copy, not the stored file.
        String outputFile = StorageDirsKt.cacheDir(this).getPath()+ File.separator + "temp.mp4";
        FileCrypter.INSTANCE.decryptFile(file, outputFile);
        final Dialog alert = new Dialog(MainActivity.getInstance2());
        // 1 is the Android window feature for hiding the title bar.
        alert.requestWindowFeature(1);
        alert.setContentView(R.layout.video_alert_layout);
        final VideoView video = alert.findViewById(R.id.video_tutorial);
        final FrameLayout placeholder = alert.findViewById(R.id.placeholder);
        video.setVideoURI(Uri.fromFile(new File(outputFile)));


        video.setKeepScreenOn(true);
        video.setZOrderOnTop(true);
        alert.show();
        video.setZOrderOnTop(true);
        video.start();
        // The placeholder stays visible until the player is prepared, and the dialog is cancelled
        // when playback completes.
        video.setOnPreparedListener(mediaPlayer -> onVideoPrepared(placeholder, mediaPlayer));
        video.setOnCompletionListener(mediaPlayer -> onVideoCompleted(alert, mediaPlayer));
    }

    private static void onVideoCompleted(Dialog alert, MediaPlayer mediaPlayer) {
        alert.cancel();
    }

    private static void onVideoPrepared(FrameLayout placeholder, MediaPlayer mediaPlayer) {
        placeholder.setVisibility(View.GONE);
    }

   public void refreshSearchSuggestions() {
        // Does nothing until the search entry has been expanded once, because the adapter is only
        // created on expand. A null name list leaves the adapter empty.
        if (this.searchAdapter != null) {
            this.searchAdapter.clear();
            ArrayList<String> names = AppHelper.getAutofillNames();
            if (names != null) {
                this.searchAdapter.addAll(names);
            }
            this.searchAdapter.notifyDataSetChanged();
        }
    }

    public static BaseActivity getInstance(){
        // Returns the activity created last, or null before any onCreate.
        return instance;
    }

    public void showVideo(String videoNumber) {
        new StringBuilder().append("showVideo:videoNumber:").append(videoNumber);
        // For example, showVideo("12") looks for 12.mp4 in the external files directory. A local
        // file is played. Otherwise it is downloaded through DownloadTask when a network is
        // available, and with no network a long toast is shown.
        File videoFile = new File(StorageDirsKt.externalFilesDir(this) + File.separator + videoNumber + ".mp4");
        if (videoFile.exists()) {
            playVideo(videoFile);
        } else if (AppHelper.isNetworkAvailable(MainActivity.getInstance2().getApplicationContext())) {
            // The download path is the server address followed by the same file name.
            String filePath = ServerAddress.of("https://videos.example/getVideo?videoName=") + videoNumber + ".mp4";
           new DownloadTask(MainActivity.getInstance2()).execute(new String[]{filePath});
        } else {
            Toast.makeText(this, MainActivity.getInstance2().getString(R.string.internet_connection_not_found), Toast.LENGTH_LONG).show();
        }

    }

    public void closeMenu() {
        // The null check lets this run before onCreateOptionsMenu, for example when the idle timer
        // finishes early.
        if (this.optionsMenu != null) {
            this.optionsMenu.close();
        }
    }


   private void performSearch(boolean forced) {
      // The search field's text goes to destination 52 as SEARCH_CRITERION. An unforced search
      // needs at least 4 characters: empty text shows the minimumOneField toast and 1 to 3
      // characters the min_letters toast, so "abc" is rejected and "abcd" searches. A forced
      // search skips both checks.
      String criteria = this.searchInput.getText().toString();
      String resStr;
      if (!forced) {
         if (criteria != null && !criteria.isEmpty()) {
            if (criteria.length() < 4) {
               resStr = this.getResources().getString(R.string.min_letters);
               // A duration of 0 is Toast.LENGTH_SHORT.
               Toast.makeText(this, (CharSequence)resStr, 0).show();
            } else {
               Bundle bundle = new Bundle();
               bundle.putString("SEARCH_CRITERION", criteria);
               MainActivity.getInstance2().navigateTo(52, bundle);
            }
         } else {
            resStr = this.getResources().getString(R.string.minimumOneField);
            Toast.makeText(this, (CharSequence)resStr, 0).show();
         }
      } else {
         Bundle bundle = new Bundle();
         bundle.putString("SEARCH_CRITERION", criteria);
         MainActivity.getInstance2().navigateTo(52, bundle);
      }

   }

}
