package org.daldanex.ncd.anm;

import app.network.ServerAddress;
import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.StrictMode;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProviders;

import app.autofill.SearchCacheDao;
import app.autofill.SoundexIndexerImpl;
import app.alvarex.NcdScreeningFragment;
import carearea.CareAreaState;
import cbac.CbacNormalFragment;
import app.dashboard.DashboardFragment;
import app.dashboard.FcmMessagesFragment;
import app.dashboard.PatientSearchFragment;
import dashboard.RegisterSummaryFragment;
import app.dashboard.ReportFragment;
import app.dashboard.ReportLandingFragment;
import app.dashboard.ScreeningReportFragment;
import app.dashboard.SyncStatusFragment;
import app.dashboard.TelanganaDashboardFragment;
import app.dashboard2.DashboardTabFragment;
import app.dialog.SnomedMapper;
import download.DownloadTask;
import viewmodel.SearchCacheViewModelFactory;
import viewmodel.SoundexViewModelFactory;
import app.family.DashboardFilterFragment;
import app.family.FamilyFormFragment;
import app.family.FamilyLandingFragment;
import app.family.CbacLandingFragment;
import app.family.IndividualEnrolmentFragment;
import app.family.WifiTransferFragment;
import app.help.AshaFamilyFragment;
import help.ContributorsFragment;
import help.HelpFragment;
import app.help.HelpMainFragment;
import app.help.IndividualSearchFragment;
import app.help.LandingFragment;
import app.help.PatientLandingFragment;
import app.help.SubcenterAshaFragment;
import app.help.SubcenterProfileFragment;
import app.home.HomeFragment;
import app.incentive.tb.IncentiveFragment;
import app.log.LanguageFragment;
import app.log.ResponseError;
import app.login.IdleTimeoutService;
import app.login.LoginFragment;
import network.ConnectivityMonitor;
import repository.SearchCacheRepository;
import repository.SoundexRepository;
import crypto.KeyManager;
import app.util.AppHelper;
import app.util.DatabaseMigrator;
import app.util.FileCrypter;
import util.LocationUpdatesListener;
import app.util.NotificationLaunchHelper;
import app.util.SessionUtils;
import app.util.StorageDirsKt;
import village.VillageProfileFragment;
import viewmodel.SearchCacheViewModel;
import viewmodel.SoundexViewModel;
import app.workplan.WorkPlanFragment;
import workplanlist.WorkplanListFragment;

import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.Stack;

import net.sqlcipher.database.SQLiteDatabase;

import org.daldanex.ncd.anm.staging.R;
import org.daldanex.ncd.common.ormlite.DatabaseHelper;
import org.daldanex.ncd.common.ormlite.constant;
import org.daldanex.ncd.common.ormlite.lc_user;
import org.daldanex.ncd.common.ormlite.lc_user_village_mapping;
import org.daldanex.ncd.common.ormlite.subcenter;
import org.daldanex.ncd.common.ormlite.subcenter_profile;
import org.daldanex.ncd.common.ormlite.village;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the ConnectivityMonitor listener in startConnectivityMonitor; the monitor
 * itself is registered as a broadcast receiver with receiverFilter on every onResume.
 */
public class MainActivity extends BaseActivity implements ConnectivityMonitor.Listener {
    /**
     * The live activity, assigned at the start of onCreate and reset to null in onDestroy.
     * getInstance2 and getInstance both return it, and the static download helpers and most
     * dialogs here build on it, so calling them before onCreate or after onDestroy hands them
     * null.
     */
    private static MainActivity instance2;
    /**
     * Static, so it outlives a single activity object. navigateTo pushes the screen being left
     * with its bundle before each change, navigateBack pops one entry per back step, and
     * resetNavigation empties it at login.
     */
    private static final Stack<ScreenState> screenStack = new Stack<>();
    /**
     * -1 until the first navigateTo, which pushes this -1 with a null bundle as the bottom entry.
     * handleNewIntent treats any value above 0 as past the login screen, since LOGIN is 0.
     */
    protected static int currentScreen = -1;
    // data
    static Drawable background;
    /**
     * Arguments of the screen now shown; navigateTo pushes it together with currentScreen so
     * navigateBack can reopen the earlier screen with the same Bundle object.
     */
    private static Bundle currentBundle;
    private FragmentManager fragmentManager = null;
    /**
     * Request code that onActivityResult matches to re-check the GPS provider; codes 1001 to 1017
     * there belong to speech input instead.
     */
    private final int gpsRequestCode = 33;
    /**
     * Set by most navigateTo cases and read by showTutorial when no care area is selected. Values
     * 0 to 49 open the three-choice help dialog, 50 and up go straight to the application help
     * PDF; every screen in navigateTo sets 50 or more, e.g. HOME sets 71.
     */
    public int tutorialId = 0;
    /**
     * Limits the camp-mode dialog or sync reminder to the first HOME visit of this activity
     * object; later HOME visits skip both.
     */
    private boolean campModeShown = false;
    /**
     * Both view models start null and are built on first use by getSearchViewModel and
     * getSoundexViewModel.
     */
    private SearchCacheViewModel searchViewModel;
    private SoundexViewModel soundexViewModel;
    /**
     * Created once by clearAppCache and reused for every later cache-clearing request.
     */
    private CacheClearObserver cacheObserver;
    // views
    Toolbar toolbar;
    TextView headerText;
    TextView versionText;
    private ConnectivityMonitor networkReceiver;
    /** The phrases of the last speech result, offered in a list; see onActivityResult. */
    private ArrayAdapter<String> speechAdapter;
    /**
     * Built in onCreate and passed to registerReceiver on each onResume, so onResume relies on
     * onCreate having run first.
     */
    private IntentFilter receiverFilter;

    /** Empties the screen stack on login, so no screen before it is returned to. */
    public void resetNavigation() {
        screenStack.clear();
    }

    /**
     * navigateTo calls this with the screen it is leaving; any other caller adds an entry that the
     * next navigateBack will pop first.
     */
    public void pushScreen(int screen, Bundle bundle) {
        screenStack.push(new ScreenState(screen, bundle));
    }
    /**
     * One stack entry: a screen id and the Bundle reference it was shown with. The reference is
     * stored as given, so later changes made to that Bundle appear when the screen is reopened.
     */
    class ScreenState {
        public int screen;
        public Bundle bundle;
        public ScreenState(int screen, Bundle bundle) {
            this.screen = screen;
            this.bundle = bundle;
        }

    }
    /**
     * Reads the public flag field, which callers may also assign directly.
     */
    public boolean isFlagSet() {
        return flag;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    /**
     * Login id set through setUserId; getAppUserId, the HOME and ASHA_HOME headers,
     * updateOrientation, getAshaName and getPopulationByVillage all read it. While it is null or
     * empty, navigateBack opens nothing after its pop.
     */
    private String userId = null;
    public boolean flag;
    /**
     * Equal to LOGIN, so navigateBack treats going back from the login screen as leaving the app.
     */
    private final int defaultScreen = 0;
    /**
     * Screen ids that navigateTo switches on. The numbers are not in sequence and must stay
     * distinct; ids 18, 19, 20 and 57 have no constant and appear as bare literals in navigateTo,
     * navigateBack and updateHeaderForScreen.
     */
    public final static int LOGIN = 0;
    public final static int HOME = 1;
    public final static int ASHA_FAMILY = 2;
    public final static int ASHA_FORM = 3;
    public final static int ASHA_INDIVIDUAL = 4;
    public final static int INDIVIDUAL = 5;
    public final static int CANCER_REPORT = 6;
    private final static int TODAY_TASK = 7;
    private final static int THIS_WEEK_TASK = 8;
    private final static int MISSED_TASK = 9;
    public final static int CANCER_DASHBOARD = 10;
    private final static int REGISTER_SUMMARY = 11;
    private final static int CONTRIBUTORS = 12;
    private final static int SUBCENTRE_PROFILE = 13;
    private final static int SYNC_STATUS = 14;
    private final static int VIDEO_TUTORIAL = 15;
    public final static int ASHA_SUBCENTRE = 16;
    private final static int IEC_GUIDELINES = 17;
    private final static int FCM_MESSAGE = 23;
    private final static int REPORT_LANDING = 52;
    private final static int FAMILY_FORM = 53;
    private final static int VILLAGE_PROFILE = 58;
    private final static int DATA_TRANSFER = 59;
    public final static int ASHA_HOME = 51;
    public final static int FAMILY_LANDING = 56;
    private final static int DASHBOARD_ASHA = 60;
    private final static int DASHBOARD_ASHA_TAB = 61;
    private final static int ADD_INDIVIDUAL_SCREEN = 54;
    private final static int FAMILY_SEARCH_SCREEN = 55;
    /**
     * The language-selection screen; onCreate opens it when no language is stored, and
     * navigateBack exits the app from it.
     */
    private final static int HOME_ENROLLMENY = 101;
    private final static int WORKPLAN_LIST = 62;
    private final static int WORKPLAN_DETAIL_VIEW = 63;
    private final static int DASHBOARD_FILTER = 64;
    private final int defaultMode = 0;
    /**
     * Guards resetPendingCounts so the eight pending-count preferences are cleared at most once
     * per activity object.
     */
    private boolean countsInitialized = false;
    private ProgressDialog progressDialog = null;
    public MediaPlayer mediaPlayer;
    boolean dialogShowing = false;
    /**
     * Bundle stored by setPendingBundle; for role 9 users navigateBack reopens the screen before
     * DASHBOARD_FILTER with it instead of the bundle saved on the stack.
     */
    private Bundle pendingBundle = null;
    /**
     * Rows of type enrollMode loaded in onCreate; when the first row's value is CAMP_MODE,
     * ignoring case, the first HOME visit shows the camp-mode subcenter dialog.
     */
    List<constant> enrollModeConstants;
    private DatabaseHelper databaseHelper = null;
    private RuntimeExceptionDao<subcenter, Integer> subCenterDao;
    private RuntimeExceptionDao<village, Integer> villageDao;
    private RuntimeExceptionDao<constant, Integer> constantDao;
    RuntimeExceptionDao<subcenter_profile, Integer> anmProfileDao;
    RuntimeExceptionDao<lc_user_village_mapping, Integer> villageMappingDao;
    /**
     * Rebuilt and reloaded from the asset on every readProperty call.
     */
    private Properties dlcProperties;
    /**
     * Set by initLocation. The LOGIN and language screens call initLocation, and onCreate always
     * opens one of them first, so HOME and ASHA_HOME find it set when they check the GPS provider.
     */
    LocationManager locationManager;
    LocationUpdatesListener locationListener;
    String bestProvider;
    public PatientLandingFragment homeFragment;
    Criteria criteria;
    /**
     * Filled by getPopulationByVillage: entries are added or replaced by village name across
     * calls, and the shown code removes none.
     */
    HashMap<String, Integer> populationByVillage = new HashMap<>();
    /**
     * Joins the two parts with a dot, e.g. 12 and mp4 give 12.mp4, appends that to the server
     * address and starts a DownloadTask bound to the live activity.
     */
    private static void downloadMp4(String parst1, String parts2, DialogInterface dialog, int id) {
        String videoName = parst1.concat(".").concat(parts2);
        String VIDEO_URL = ServerAddress.of("https://media.example/getVideo?videoName=") + videoName;
        DownloadTask download = new DownloadTask(MainActivity.getInstance2());
        download.execute(VIDEO_URL);
    }

    /**
     * Cancels the prompt first, then downloads the name with .pdf appended through a DownloadTask
     * on the live activity.
     */
    private static void downloadPdf(String videoName, DialogInterface dialog, int id) {
        dialog.cancel();
        String VIDEO_URL = ServerAddress.of("https://media.example/getVideo?videoName=") + videoName + ".pdf";
        DownloadTask download = new DownloadTask(MainActivity.getInstance2());
        download.execute(VIDEO_URL);
    }

    /**
     * Requests the IEC variant of the document: a name abc becomes abc_IEC.pdf in the request.
     */
    private static void downloadIecPdf(String videoName, DialogInterface dialog, int id) {
        String VIDEO_URL = ServerAddress.of("https://media.example/getVideo?videoName=") + videoName + "_IEC" + ".pdf";
        DownloadTask download = new DownloadTask(MainActivity.getInstance2());
        download.execute(VIDEO_URL);
    }

    /**
     * Button handler of the help-option dialog built in showTutorial. Closes that dialog, then
     * opens the local PDF if it exists; a No_File name shows the unavailable dialog; otherwise it
     * asks to download when the network is up, or shows a no-connection toast.
     */
    private void openIecGuide(int videoNumber, Dialog dialog, File cphmDir, View v) {
        String videoName = AppHelper.getVideoFileName(videoNumber, "IEC");
        dialog.cancel();
        File PdfFile = new File(cphmDir + File.separator + videoName +
                ".pdf");
        if (PdfFile.exists()) {
            openPdf(PdfFile);
        } else if ("No_File".equalsIgnoreCase(videoName)) {
            AppHelper.showFileUnavailableDialog(this);
        } else {
            if (AppHelper.isNetworkAvailable(MainActivity.getInstance2().getApplicationContext())) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.getInstance2());
                alertDialog.setTitle(PdfFile.getName());
                alertDialog.setMessage(MainActivity.getInstance2().getString(R.string.download_now))
                        .setCancelable(false)
                        .setPositiveButton(MainActivity.getInstance2().getResources().getString(R.string.yes), (dialog12, id) -> downloadIecPdf(videoName, dialog12, id));
                alertDialog.setNegativeButton(MainActivity.getInstance2().getResources().getString(R.string.no), (dialog1, id) -> cancelDialog2(dialog1, id));
                AlertDialog alert = alertDialog.create();
                alert.show();


            } else {

                Toast.makeText(MainActivity.getInstance2(), MainActivity.getInstance2().getString(R.string.internet_connection_not_found), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Requests the clinical variant of the document: a name abc becomes abc_Clinical.pdf in the
     * request.
     */
    private static void downloadClinicalPdf(String videoName, DialogInterface dialog, int id) {
        String VIDEO_URL = ServerAddress.of("https://media.example/getVideo?videoName=") + videoName + "_Clinical" + ".pdf";
        DownloadTask download = new DownloadTask(MainActivity.getInstance2());
        download.execute(VIDEO_URL);
    }

    /**
     * Same flow as openIecGuide for the guideline documents, with the download going through
     * downloadClinicalPdf.
     */
    private void openGuidelines(Dialog dialog, int videoNumber, File cphmDir, View v) {
        dialog.cancel();
        String videoName = null;
        AlertDialog.Builder alertDialog;
        File PdfFile = null;
        AlertDialog alert;
        videoName = AppHelper.getVideoFileName(videoNumber, "Guidelines");
        // Every branch builds the same path from the name fetched above, so videoNumber changes
        // the result only through getVideoFileName.
        if (videoNumber == 20) {
            videoName = AppHelper.getVideoFileName(videoNumber, "Guidelines");
            PdfFile = new File(cphmDir + File.separator + videoName +
                    ".pdf");

        } else if (videoNumber == 21) {
            videoName = AppHelper.getVideoFileName(videoNumber, "Guidelines");
            PdfFile = new File(cphmDir + File.separator + videoName +
                    ".pdf");
        } else if (videoNumber == 22) {
            videoName = AppHelper.getVideoFileName(videoNumber, "Guidelines");
            PdfFile = new File(cphmDir + File.separator + videoName +
                    ".pdf");
        } else if (videoNumber == 23) {
            videoName = AppHelper.getVideoFileName(videoNumber, "Guidelines");
            PdfFile = new File(cphmDir + File.separator + videoName +
                    ".pdf");
        } else if (videoNumber == 24) {
            videoName = AppHelper.getVideoFileName(videoNumber, "Guidelines");
            PdfFile = new File(cphmDir + File.separator + videoName +
                    ".pdf");
        } else {
            PdfFile = new File(cphmDir + File.separator + videoName +
                    ".pdf");
        }
        if (PdfFile.exists()) {
            openPdf(PdfFile);
        } else if ("No_File".equalsIgnoreCase(videoName)) {
            AppHelper.showFileUnavailableDialog(this);
        } else {
            if (AppHelper.isNetworkAvailable(MainActivity.getInstance2().getApplicationContext())) {
                alertDialog = new AlertDialog.Builder(MainActivity.getInstance2());
                alertDialog.setTitle(PdfFile.getName());
                // videoName is reassigned above, so the lambda needs this effectively final copy.
                final String finalVideoName = videoName;

                alertDialog.setMessage(MainActivity.getInstance2().getString(R.string.download_now))
                        .setCancelable(false)
                        .setPositiveButton(MainActivity.getInstance2().getResources().getString(R.string.yes), (dialog13, id) -> downloadClinicalPdf(finalVideoName, dialog13, id));
                alertDialog.setNegativeButton(MainActivity.getInstance2().getResources().getString(R.string.no), (dialog2, id) -> cancelDialog3(dialog2, id));
                alert = alertDialog.create();
                alert.show();
            } else {
                Toast.makeText(MainActivity.getInstance2(), MainActivity.getInstance2().getString(R.string.internet_connection_not_found), Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * Closes the help dialog and goes through showPdf, which after opening a local PDF also looks
     * for the matching audio and video.
     */
    private void openApplicationHelp(Dialog dialog, int videoNumber, View v) {
        String videoName = null;
        dialog.cancel();
        videoName = AppHelper.getVideoFileName(videoNumber, "Application Help");
        showPdf(videoName);

    }

    /**
     * Confirm handler of the camp-mode dialog. Position 0 is the --Select-- placeholder, so only a
     * real subcenter closes the dialog, shows the sync reminder and updates the sync status;
     * otherwise it shows a required-field toast and marks the spinner with the error background.
     */
    private void validateSubcenterSelection(Spinner subCenterDropDown, Dialog dialog, View v) {
        if (subCenterDropDown.getSelectedItemPosition() > 0) {
            dialog.dismiss();
            LandingFragment landingFragment = new LandingFragment();
            landingFragment.showSyncReminder(true);
            updateSyncStatus();
        } else {
            Toast inValidToast =
                    Toast.makeText(
                            MainActivity.getInstance2()
                            , MainActivity.getInstance2().getResources().getString(R.string.error_common)
                                    + " " +
                                    MainActivity.getInstance2().getResources().getString(R.string.sub_center)
                                    + " " +
                                    MainActivity.getInstance2().getResources().getString(R.string.is_required)

                            , Toast.LENGTH_SHORT);
            inValidToast.show();
            new ToastTimer(this, 2000L, 1000L, inValidToast).start();
            // The error background stays until onItemSelected in showCampModeDialog puts the
            // normal selector back.
            subCenterDropDown.setBackgroundResource(R.drawable.textfield_selector_error);

        }
    }

    /**
     * Runs once per topic subscription; only successful ones show a toast, failed ones show
     * nothing.
     */
    private static void showFcmTokenResult(Task<?> task) {
        if (task.isSuccessful()) {
            Toast.makeText(MainActivity.getInstance2(), "FCM Token Registered", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Migrate plaintext user passwords from SharedPreferences to encrypted KeyManager entry.
     */
    private void migratePasswords() {
        // Either encrypted entry is enough to skip: the first migration stores both values it
        // finds, and nothing writes a plaintext one after it. Running again would create the keys
        // anew and leave a value stored under the old key unreadable.
        if (!SessionUtils.getStringPreference("ivuserPassword").isEmpty()
                || !SessionUtils.getStringPreference("ivuserPin").isEmpty()) {
            return; // Already migrated
        }

        // Both keys are created before any value is stored under them, even when a stored
        // plaintext value is empty.
        try {
            String currentPassword = SessionUtils.getStringPreference("userPassword");
            String currentPin = SessionUtils.getStringPreference("userPin");
            KeyManager.getInstance().createKey("userPassword");
            KeyManager.getInstance().createKey("userPin");
            if (!currentPassword.isEmpty()) {
                KeyManager.getInstance().storeValue(currentPassword, "userPassword");
                SessionUtils.removePreference("userPassword");
            }
            if (!currentPin.isEmpty()) {
                KeyManager.getInstance().storeValue(currentPin, "userPin");
            }
        } catch (NoSuchAlgorithmException | NoSuchProviderException | InvalidAlgorithmParameterException e) {
            // Any of these exceptions is handed to ResponseError and the method returns normally;
            // keys and values already written stay as they are.
            new ResponseError("Exception ", e);
        }

    }

    /**
     * args is the current screen's bundle; for a notification launch the flag is added through
     * NotificationLaunchHelper and the result becomes currentBundle before navigating.
     */
    private void handleNewIntent(Intent intent, Bundle args) {
        if (NotificationLaunchHelper.isFromNotification(intent)) {
            Bundle fcmBundle = NotificationLaunchHelper.setNotificationFlag(args);
            currentBundle = fcmBundle;
            if (currentScreen > 0) {
                // Past the login screen: open the notification messages.
                navigateTo(FCM_MESSAGE, fcmBundle);
            } else {
                // Not yet past login (currentScreen is 0 or -1): the flagged bundle goes to the
                // login screen. HOME_ENROLLMENY is 101, so from the language screen the message
                // list is opened instead.
                navigateTo(LOGIN, fcmBundle);
            }
        } else {
            // Any other new intent returns to the login screen, whatever screen was shown.
            navigateTo(LOGIN, null);
        }
    }


    /**
     * Clears the stored pending counts once per activity instance.
     */
    private void resetPendingCounts() {
        if (!countsInitialized) {
            SessionUtils.removePreference("pending_screening_count");
            SessionUtils.removePreference("pending_cbac_count");
            SessionUtils.removePreference("pending_information_count");
            SessionUtils.removePreference("pending_monthly_controlled_count");
            SessionUtils.removePreference("pending_monthly_uncontrolled_count");
            SessionUtils.removePreference("pending_specialist_count");
            SessionUtils.removePreference("pending_referred_not_reached_count");
            SessionUtils.removePreference("pending_lost_to_followup_count");
            countsInitialized = true;
        }
    }

    /**
     * Empty; instance2 is assigned in onCreate, not here.
     */
    public MainActivity() {
    }

    /**
     * Same value as getInstance; null before onCreate and after onDestroy.
     */
    public static MainActivity getInstance2() {
        return instance2;
    }

    /** Hides BaseActivity.getInstance for callers that name MainActivity and need its members. */
    public static MainActivity getInstance() {
        return instance2;
    }

    /**
     * Returns the PatientLandingFragment made in onCreate; navigateTo never shows this object, as
     * INDIVIDUAL creates its own.
     */
    public PatientLandingFragment getHomeFragment() {
        return homeFragment;
    }

    /**
     * Stops any playing audio first; the role 9 branch then pops one entry of the manager returned
     * by getFragmentManager when that back stack has any.
     */
    @Override
    public void onBackPressed() {
        if (getInstance2().mediaPlayer != null && getInstance2().mediaPlayer.isPlaying()) {
            getInstance2().mediaPlayer.stop();
        }
        lc_user currentuser = AppHelper.getCurrentUser();
        lc_user user = currentuser;
        if (user != null) {
            if (user.getUser_role_id() == 9) {

                if (getFragmentManager().getBackStackEntryCount() == 0) {
                    getHomeFragment();
                } else {
                    getFragmentManager().popBackStack();
                }
            } else {
                if (CareAreaState.getSlectedCareArea() > 0) {
                    NcdScreeningFragment.getCurrentStep();
                } else if (CareAreaState.getSlectedCareArea() == 0) {
                    PatientLandingFragment.getSelectedTab();
                }


            }
        }
    }

    /**
     * Picks the screen orientation and then locks it. Role 9, from the healthWorkerRole preference
     * or the current user, gets portrait; other users get portrait when configureOrientation
     * returns true and landscape otherwise.
     */
    private void updateOrientation(boolean isForPhone) {
        boolean portrait = false;
        boolean isOnline = false;
        if (SessionUtils.getIntPreference("healthWorkerRole") == 9) {
            isOnline = true;
        } else if (userId != null && !userId.isEmpty() && AppHelper.getCurrentUser().getUser_role_id() == 9) {
            isOnline = true;
        } else {
            isOnline = false;
        }
        if (isOnline) {
            // Role 9 users are always portrait.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {

            portrait = configureOrientation();

            // Only onResume passes true, which waits one second on the calling thread before the
            // orientation is requested.
            if (isForPhone) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (portrait) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }
        // Applied after either branch, so every path ends by locking the screen to its current
        // rotation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Assigned before anything else, because the helpers called below and the dialogs they
        // build reach the activity through getInstance2.
        instance2 = this;

        KeyManager.getInstance().init(this);
        SessionUtils.setCurrentActivity(this);

        // Asks for the camera and cache permissions with request code 0; the answer arrives later
        // in onRequestPermissionsResult while onCreate carries on.
        requestPermissions();

        // The SQLCipher native libraries must be loaded before the migrator or any DAO opens the
        // encrypted database.
        loadSqlCipher();

        // Migrate plaintext passwords to encrypted storage (after KeyManager is initialized)
        migratePasswords();

        // Run database migrations
        DatabaseMigrator.migrateDatabase(this, "cphc_ncd.db", SessionUtils.getDbPassword());

        // Initialize IntentFilter for BroadcastReceiver
        receiverFilter = new IntentFilter("org.daldanex.ncd.anm.staging");

        homeFragment = new PatientLandingFragment();
        // With no stored language the UI starts in English; a stored value is applied as it is,
        // except bg, which is rewritten to bn in the preferences first so later reads also get bn.
        if (SessionUtils.getStringPreference("language").isEmpty()) {
            setLanguage("en");
        } else {
            if ("bg".equalsIgnoreCase(SessionUtils.getStringPreference("language"))){
                SessionUtils.putStringPreference("language", "bn");
                setLanguage("bn");
            }else {
                setLanguage(SessionUtils.getStringPreference("language"));
            }


        }
        // Permits every thread-policy check, so disk and network work may run on the main thread,
        // as the database queries in this class do; the VM policy is replaced by one with no
        // checks.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
                .permitAll().build();
        StrictMode.setThreadPolicy(policy);
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

        // Android layout setup
        setContentView(R.layout.activity_main);
        setupToolbar();

        // Keeps the soft keyboard hidden when the window gains focus, and shows the window full
        // screen.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Must be set before the first navigateTo below, which begins its transactions on this
        // manager.
        fragmentManager = getSupportFragmentManager();


        // Initialize ORM Dao store
        subCenterDao = getDatabaseHelper().getSubCenterRuntimeExcetionDao();
        // Each DAO comes through getDatabaseHelper, whose first call opens the encrypted database
        // with the stored password and whose every call restarts the idle timer.
        villageDao = getDatabaseHelper().getVillageRuntimeExcetionDao();
        constantDao = getDatabaseHelper().getConstantTableRuntimeExcetionDao();
        anmProfileDao = getDatabaseHelper().getANMProfileRuntimeExcetionDao();
        villageMappingDao = getDatabaseHelper().getVillageMappingRuntimeDao();



        // Background image for the device type
        boolean phone = configureOrientation();
        // configureOrientation returning true selects the phone background, decoded with the
        // smaller 1000 by 500 size arguments; otherwise the tablet image with 2000 by 1000.
        if (phone) {
            setBackground(new BitmapDrawable(AppHelper.decodeSampledBitmap(
                    getResources(), R.drawable.landing_bg_mobile, 1000, 500)));
        } else {
            setBackground(new BitmapDrawable(AppHelper.decodeSampledBitmap(
                    getResources(), R.drawable.landing_page_bg, 2000, 1000)));
        }

        // With no stored language the language screen opens first, otherwise the login screen;
        // both call initLocation, which the later HOME screens rely on.
        if (SessionUtils.getStringPreference("language").isEmpty()) {
            navigateTo(HOME_ENROLLMENY, null);
        } else {
            navigateTo(LOGIN, null);
        }

        // Loaded after the first screen opens; only the HOME case reads it, and HOME comes after
        // login.
        enrollModeConstants = constantDao.queryForEq("type", "enrollMode");
        try {
            // A SQLException here is rethrown unchecked and ends onCreate.
            List<constant> autoSyncConstants = constantDao.queryBuilder().where().eq("type", "isAutoSync").query();
            if (autoSyncConstants != null) {
                autoSyncConstants.size();
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }

        // Clears the pending counts and creates the connectivity monitor; the monitor is
        // registered with the system only in onResume.
        resetPendingCounts();
        startConnectivityMonitor();


        Date nowDate = new Date();
        Calendar currentCalender = new GregorianCalendar();
        currentCalender.setTime(nowDate);
        // Day-month-year with a 12-hour clock and an AM or PM marker in the US locale. The dialog
        // cannot be cancelled, so the user must either confirm the time or open the date settings.
        @SuppressLint("SimpleDateFormat") SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy hh:mm a", Locale.US);
        String time = dateFormat.format(currentCalender.getTime());
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(MainActivity.getInstance2().getString(R.string.device_time))
                .setMessage(MainActivity.getInstance2().getString(R.string.time_message) + time)
                .setCancelable(false)
                .setPositiveButton(MainActivity.getInstance2().getString(R.string.time_correct), (dialog, id) -> dismissDialog2(dialog, id))
                .setNegativeButton(MainActivity.getInstance2().getString(R.string.time_change), (dialog, id) -> openDateSettings(dialog, id));
        alertDialog.create().show();

        // Initialise the SnomedMapper object when required
        if (SnomedMapper.needsLoading())
            SnomedMapper.loadSnomed(MainActivity.getInstance2().getApplicationContext());


    }

    /**
     * Called once from onCreate; onResume registers the monitor with receiverFilter on each
     * resume.
     */
    private void startConnectivityMonitor() {
        networkReceiver = new ConnectivityMonitor(this);
        networkReceiver.setListener(this);

    }

    /**
     * Fires for new intents while the activity exists; handleNewIntent gets the current screen's
     * bundle to add the notification flag to.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Handle launches from a notification.
        handleNewIntent(intent, currentBundle);
    }

    /**
     * Code 0 is the one requestPermissions uses.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 0 && grantResults.length > 0) {
            for (int i = 0; i < grantResults.length; i++) {
                String permission = permissions[i];
            }
        }
    }

    @Override
    public void onConnectionChanged(ConnectivityMonitor.Change change) {
        change.getState().toString().equalsIgnoreCase("ONLINE");
    }

    /**
     * Sets up the toolbar, the header and version views and the action bar.
     */
    private void setupToolbar() {
        // Must run after setContentView; setHeader writes to headerText and versionText, so it
        // cannot be used before this assigns them.
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        headerText = (TextView) findViewById(R.id.textViewHeader);
        versionText = (TextView) findViewById(R.id.textViewVersionNumber);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
    }
    /**
     * Creates the soundex view model on first use and returns the same one afterwards.
     */
    private SoundexViewModel getSoundexViewModel(){
        if(soundexViewModel==null){
            initSoundexViewModel();
        }
        return soundexViewModel;
    }

    /**
     * Shows the action bar that the LOGIN and language screens hide, and re-enables its home
     * button.
     */
    private void resetToolbar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().show();
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);

        }
    }

    private void hideActionBar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
    }


    /**
     * Builds the repository from the autofill, individual, village-mapping, family and ID DAOs and
     * the raw database, then observes the load result with this activity as lifecycle owner; a
     * true result refreshes the current fragment through onSearchResult.
     */
    private void initSearchViewModel(){
        final MainActivity activity = this;
        final SearchCacheViewModelFactory factory = new SearchCacheViewModelFactory(
                new SearchCacheRepository(new SearchCacheDao(
                        getDatabaseHelper().getAutoFillRuntimeDao(),
                        getDatabaseHelper().getIndividualLiteRuntimeExcetionDao(),
                        getDatabaseHelper().getVillageMappingRuntimeDao(),
                        getDatabaseHelper().getFamilyRuntimeExcetionDao(),
                        getDatabaseHelper().getIDRuntimeExcetionDao(),
                        getDatabaseHelper().getdbInstance()
                ))
        );

        // ViewModelProviders returns the instance already held for this activity if there is one,
        // so the factory is used only on first creation.
        this.searchViewModel =ViewModelProviders.of(this,factory).get(SearchCacheViewModel.class);
        this.searchViewModel.getLoadResult().observe(activity,isSuccess->activity.onSearchResult(isSuccess));
    }
    /**
     * Wires the soundex indexer to the current user and the soundex, individual, village-mapping
     * and family DAOs; the user is read once, when the factory is built.
     */
    private void initSoundexViewModel(){
        SoundexViewModelFactory factory = new SoundexViewModelFactory(
                new SoundexRepository(new SoundexIndexerImpl(AppHelper.getCurrentUser(),
                        getDatabaseHelper().getSoundexRuntimeDao(),
                        getDatabaseHelper().getIndividualLiteRuntimeExcetionDao(),
                        getDatabaseHelper().getVillageMappingRuntimeDao(),
                        getDatabaseHelper().getFamilyRuntimeExcetionDao()
                        )));
        soundexViewModel= ViewModelProviders.of(this, factory).get(SoundexViewModel.class);
    }
    /**
     * Removes the old value from both the search cache and the soundex index so a changed name no
     * longer suggests its earlier form; the search-cache removal is scoped to the current user.
     */
    public void refreshSearchIndex(String oldValue) {

        getSearchViewModel().removeEntry(oldValue, AppHelper.getCurrentUser());
        getSoundexViewModel().removeEntry(oldValue);


    }

    /**
     * Yes-button of confirmExit: ASHA_FAMILY and SUBCENTRE_PROFILE go straight to HOME, every
     * other screen steps back through navigateBack.
     */
    private void onExitConfirmed(DialogInterface dialogInterface, int i) {
        if (currentScreen == ASHA_FAMILY || currentScreen == SUBCENTRE_PROFILE) {
            getInstance2().navigateTo(HOME, null);
        } else {
            navigateBack();
        }
    }

    /** After a sync the search cache is filled again; its load result refreshes the screen (onSearchResult). */
    public void onSyncSucceeded() {
        getSearchViewModel().loadCache(AppHelper.getCurrentUser());
    }

    /**
     * Only a true result refreshes the screen; false leaves it as it is.
     */
    private void onSearchResult(Boolean isSuccess){
        if(isSuccess){
            //search completed
            refreshCurrentFragment();
        }
    }




    /**
     * Set remarks from speech
     */
    private void setRemarksFromSpeech(int requestCode, DialogInterface dialog, int item) {
        // requestCode is the code the speech result came back with; each code fills one remarks
        // field on the current layout, 1006, 1009 and 1013 share one field, and 1003 or any
        // unlisted code changes nothing.
        switch (requestCode) {
            case 1001:
                ((EditText) findViewById(R.id.hypertension_remarks_value))
                        .setText(speechAdapter.getItem(item));
                break;
            case 1002:
                ((EditText) findViewById(R.id.diabetes_remarks_value))
                        .setText(speechAdapter.getItem(item));
                break;
            case 1004:
                ((EditText) findViewById(R.id.oral_remarks))
                        .setText(speechAdapter.getItem(item));
                break;
            case 1005:
                ((EditText) findViewById(R.id.oral_exam_remarks))
                        .setText(speechAdapter.getItem(item));
                break;
            case 1006:
            case 1009:
            case 1013:
                ((EditText) findViewById(R.id.oral_remarks_input))
                        .setText(speechAdapter.getItem(item));
                break;
            case 1007:
                ((EditText) findViewById(R.id.breast_remarks))
                        .setText(speechAdapter.getItem(item));
                break;
            case 1008:
                ((EditText) findViewById(R.id.breast_exam_remarks_input))
                        .setText(speechAdapter.getItem(item));
                break;
            case 1010:
                ((EditText) findViewById(R.id.cervical_symptoms_remarks))
                        .setText(speechAdapter.getItem(item));
                break;
            case 1011:
                ((EditText) findViewById(R.id.cervical_exam_remarks))
                        .setText(speechAdapter.getItem(item));
                break;
            case 1012:
                ((EditText) findViewById(R.id.cervical_remarks))
                        .setText(speechAdapter.getItem(item));
                break;
            case 1014:
                ((EditText) findViewById(R.id.menstrual_history_remarks))
                        .setText(speechAdapter.getItem(item));
                break;
            case 1015:
                ((EditText) findViewById(R.id.personal_history_other)).setText(speechAdapter.getItem(item));
                break;
            case 1016:
                ((EditText) findViewById(R.id.general_disease_remarks_value)).setText(speechAdapter.getItem(item));
                break;
            case 1017:
                ((EditText) findViewById(R.id.edittext_comment)).setText(
                        speechAdapter.getItem(item));
                break;
            default:
                break;
        }
    }

    /**
     * Time-dialog handler: closes the dialog and opens the system date settings with request code
     * 0, which onActivityResult only forwards to the current fragment.
     */
    private void openDateSettings(DialogInterface dialog, int id) {
        dialog.dismiss();
        startActivityForResult(new Intent(Settings.ACTION_DATE_SETTINGS), 0);
    }


    /**
     * Reads locationManager, so initLocation must have run first; with the GPS provider off the
     * result is 0:0.
     */
    public String getLocationString() {
        String gpsString = "";
        // getting GPS status
        boolean isGPSEnabled = locationManager
                .isProviderEnabled(LocationManager.GPS_PROVIDER);
        double latitude = 0;
        double longitude = 0;
        if (!isGPSEnabled) {
            // GPS provider is not enabled
            gpsString = "0:0";
        } else {
            gpsString = latitude + ":" + longitude;
        }
        return gpsString;
    }

    /**
     * Pause and resume act on the same player, so resumeAudio continues a paused track from where
     * it stopped.
     */
    public void pauseAudio() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    public void resumeAudio() {
        if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
            mediaPlayer.start();
        }
    }

    /**
     * Looks for videoNumber.mediaType in PdfReaderFragment.pdfDir. For pdf it opens the document
     * and plays videoNumber.mp3 beside it if present; mp3 plays, mp4 goes to playVideo, and any
     * other existing type does nothing. A missing file offers a download of the same name, e.g. 7
     * and mp3 request 7.mp3.
     */
    public void openMedia(String videoNumber, String mediaType) {
        File PdfDir = PdfReaderFragment.pdfDir;
        // Final copies for the download lambda below.
        final String vid=videoNumber;
        final String mtype=mediaType;
        File Pdffile = new File(PdfDir + File.separator + videoNumber.concat(".").concat(mediaType));
        if (Pdffile.exists()) {
            if(mediaType.equalsIgnoreCase("pdf")){
                openPdf(Pdffile);
                File audiofile=new File(PdfDir + File.separator + videoNumber +".mp3");
                if(audiofile.exists())
                    playAudio(audiofile);
            } else if(mediaType.equalsIgnoreCase("mp3")){
                playAudio(Pdffile);

            } else if(mediaType.equalsIgnoreCase("mp4")){

                playVideo(Pdffile);

            }

        } else {
            if (AppHelper.isNetworkAvailable(MainActivity.getInstance2().getApplicationContext())) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.getInstance2());
                alertDialog.setTitle(Pdffile.getName());
                alertDialog.setMessage(MainActivity.getInstance2().getString(R.string.download_now))
                        .setCancelable(false)
                        .setPositiveButton(MainActivity.getInstance2().getResources().getString(R.string.yes), (dialog, id) -> downloadMp4(vid, mtype, dialog, id));
                alertDialog.setNegativeButton(MainActivity.getInstance2().getResources().getString(R.string.no), (dialog, id) -> cancelDialog5(dialog, id));
                AlertDialog alert = alertDialog.create();
                alert.show();


            } else {

                Toast.makeText(MainActivity.getInstance2(), MainActivity.getInstance2().getString(R.string.internet_connection_not_found), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Decrypts into temp.pdf in the temp directory, replacing any earlier copy, and hands it to a
     * PDF viewer through a FileProvider URI with read permission; any failure is printed and
     * nothing is shown to the user.
     */
    public void openPdf(File myFile) {
        try {
            File cacheDir = StorageDirsKt.getTempDir(this);
            String decryptedPath = cacheDir.getPath() + File.separator + "temp.pdf";
            FileCrypter.INSTANCE.decryptFile(myFile, decryptedPath);
            File decryptedFile = new File(decryptedPath);

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The authority string must match the FileProvider declared for the app, or
            // getUriForFile throws and the catch below swallows it.
            Uri uri = FileProvider.getUriForFile(this,
                    "org.daldanex.ncd.anm.staging", decryptedFile);

            intent.setDataAndType(uri, "application/pdf");
            Intent chooserIntent = Intent.createChooser(intent, "View PDF");

            chooserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            chooserIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            chooserIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            startActivity(chooserIntent);
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }

    /**
     * Decrypts into temp.mp3 in the temp directory, stops any track still playing and starts a new
     * player on the decrypted copy; MediaPlayer.create returns null when the file cannot be
     * prepared, and then nothing plays.
     */
    public void playAudio(File audioFile) {
        File cacheDir = StorageDirsKt.getTempDir(this);
        String decryptedPath = cacheDir.getPath() + File.separator + "temp.mp3";
        FileCrypter.INSTANCE.decryptFile(audioFile, decryptedPath);
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();

        }
        mediaPlayer = MediaPlayer.create(MainActivity.getInstance2(), Uri.fromFile(new File(decryptedPath)));
        if (mediaPlayer != null) {
            mediaPlayer.start();
        }
    }
    /**
     * Bound to the back key through onKeyDown. The message is the exit text on HOME and LOGIN and
     * the go-back text elsewhere; yes runs onExitConfirmed, no cancels.
     */
    public void confirmExit() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(MainActivity.getInstance2().getResources()
                .getString(R.string.are_you_sure));
        if(currentScreen==HOME || currentScreen==LOGIN) {
            alertDialog.setMessage(MainActivity.getInstance2().getResources()
                    .getString(R.string.want_to_go_exit));
        }else{
            alertDialog.setMessage(MainActivity.getInstance2().getResources()
                    .getString(R.string.want_to_go_back));
        }
        alertDialog.setPositiveButton(
                MainActivity.getInstance2().getResources().getString(R.string.yes),
                this::onExitConfirmed
        );
        alertDialog.setNegativeButton(MainActivity.getInstance2().getResources()
                .getString(R.string.no), (dialog, which) -> cancelDialog4(dialog, which));
        alertDialog.show();

    }
    /**
     * These button handlers only close their dialog: cancel also fires any cancel listener set on
     * it, dismiss does not.
     */
    private static void cancelDialog(DialogInterface dialog, int id) {
        dialog.cancel();
    }
    private static void cancelDialog2(DialogInterface dialog, int id) {
        dialog.cancel();
    }
    private static void cancelDialog3(DialogInterface dialog, int id) {
        dialog.cancel();
    }

    private static void cancelDialog4(DialogInterface dialog, int id) {
        dialog.cancel();
    }
    private static void cancelDialog5(DialogInterface dialog, int id) {
        dialog.cancel();
    }

    private static void dismissDialog(DialogInterface dialog, int id) {
        dialog.dismiss();
    }
    private static void dismissDialog2(DialogInterface dialog, int id) {
        dialog.dismiss();
    }


    /**
     * Going back calls navigateTo, which pushes the screen being left. When that opens the popped
     * screen again, the entry just pushed is dropped. Example: open B from A and the stack ends
     * with A. Back from B pops A, and the stack is as A left it, so back again from A goes on to
     * the screen before A.
     */
    public void navigateBack() {
        // The pop comes first, so the stack must hold an entry here, even when the screen below
        // turns out to be an exit screen.
        ScreenState prev = screenStack.pop();
        // Back from HOME, ASHA_HOME, the language screen or LOGIN (defaultScreen) closes the task
        // and ends the process, so nothing below runs for them.
        if (currentScreen == HOME || currentScreen == ASHA_HOME
                || currentScreen == HOME_ENROLLMENY || currentScreen == defaultScreen) {
            moveTaskToBack(true);
            finishAffinity();
            System.exit(0);
        }
        // With no user id set, nothing is opened; only the pop above takes effect.
        String userId = getAppUserId();
        if (userId != null && !userId.isEmpty()) {
            lc_user currentUser = AppHelper.getCurrentUser();
            if (currentUser != null) {
                // Role 9 users follow fixed parents: most of their screens return to ASHA_HOME,
                // FAMILY_LANDING returns to the family search screen with its own current bundle,
                // and the tab dashboard returns to DASHBOARD_ASHA; only the remaining screens use
                // the popped entry.
                if (currentUser.getUser_role_id() == 9) {
                    if (currentScreen == REPORT_LANDING || currentScreen == FAMILY_SEARCH_SCREEN) {
                        navigateTo(ASHA_HOME, null);
                    } else if (currentScreen == FAMILY_LANDING) {
                        navigateTo(FAMILY_SEARCH_SCREEN, currentBundle);
                    } else if (currentScreen == DASHBOARD_ASHA) {
                        navigateTo(ASHA_HOME, null);
                    } else if (currentScreen == DASHBOARD_ASHA_TAB) {
                        navigateTo(DASHBOARD_ASHA, null);
                    } else if (currentScreen == WORKPLAN_DETAIL_VIEW) {
                        navigateTo(ASHA_HOME, null);
                    } else if (currentScreen == FCM_MESSAGE) {
                        navigateTo(ASHA_HOME, null);
                    } else if (currentScreen == FAMILY_FORM) {
                        navigateTo(ASHA_HOME, null);
                    } else if (currentScreen == DASHBOARD_FILTER) {
                       // The filter screen returns to the screen before it with the bundle given
                       // to setPendingBundle, so the chosen filter reaches that screen instead of
                       // its old arguments.
                       navigateTo(prev.screen, getPendingBundle());
                    }else {
                        navigateTo(prev.screen, prev.bundle);
                    }
                } else {
                    // Other roles: the listed screens, including ids 18 and 20, go back to HOME;
                    // in the default branch so do patient landing tabs 60 and 61 and the three
                    // task lists, and everything else reopens the popped entry.
                    switch (currentScreen) {
                        case ASHA_INDIVIDUAL:
                        case CONTRIBUTORS:
                        case CANCER_DASHBOARD:
                        case SYNC_STATUS:
                        case REGISTER_SUMMARY:
                        case CANCER_REPORT:
                        case VIDEO_TUTORIAL:
                        case 18:
                        case 20:
                        case FCM_MESSAGE:
                            navigateTo(HOME, null);
                            break;
                        default:
                            if (PatientLandingFragment.getSelectedTab() == 60
                                    || PatientLandingFragment.getSelectedTab() == 61) {
                                navigateTo(HOME, null);
                            } else if (currentScreen == THIS_WEEK_TASK || currentScreen == TODAY_TASK
                                    || currentScreen == MISSED_TASK) {
                                navigateTo(HOME, null);
                            } else {
                                navigateTo(prev.screen, prev.bundle);
                            }
                            break;
                    }
                }
                // The entry pushed for the screen left stays when the target was fixed. Example:
                // FAMILY_FORM opened from FAMILY_LANDING leaves the stack ending in
                // FAMILY_LANDING; back pops it, navigateTo(ASHA_HOME) pushes FAMILY_FORM, and as
                // ASHA_HOME differs from FAMILY_LANDING that FAMILY_FORM entry stays on top.
                if (currentScreen == prev.screen) {
                    screenStack.pop();
                }
            }
        }
    }


    /**
     * Navigate between screens of the activity.
     */
    public void navigateTo(int screenId, Bundle args) {

        // Audio from the screen being left stops before anything else changes.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        // The screen being left goes on the stack with its bundle, even when screenId equals it or
        // matches no case.
        pushScreen(currentScreen, currentBundle);
        // -1 clears any selected care area, so showTutorial falls back to tutorialId until a
        // fragment selects one.
        CareAreaState.setCareArea(-1);
        // Updated before the switch, so code run by the new fragment already sees the new id and
        // bundle; an id with no case still changes both and pushes the old screen, but replaces no
        // fragment.
        currentScreen = screenId;
        currentBundle = args;
        switch (screenId) {
            case LOGIN:
                // Login: the action bar is hidden, sync status cleared, location set up, and the
                // idle timer cancelled without a restart.
                hideActionBar();
                SessionUtils.clearSyncStatus();
                tutorialId = 70;
                initLocation();
                FragmentTransaction fragmentManager1 = fragmentManager.beginTransaction();
                LoginFragment loginFragment = new LoginFragment();
                loginFragment.setArguments(args);
                // commitAllowingStateLoss lets the change proceed even after the activity state
                // has been saved; executePendingTransactions then applies it at once, so the
                // fragment exists when this method returns.
                fragmentManager1.replace(R.id.frame, loginFragment, "CPHM_FRAGMENT")
                        .addToBackStack("CPHM_FRAGMENT").commitAllowingStateLoss();
                getSupportFragmentManager().executePendingTransactions();
                IdleTimeoutService.idleTimer.cancel();
                break;
            case HOME:
                resetToolbar();
                SessionUtils.clearSyncStatus();
                updateOrientation(false);
                // getAshaName(false) looks the name up in the subcenter profiles; with user id 42
                // and no match the name is empty, giving Hi,  (42).
                setHeader(String.format("Hi, %s (%s)", getAshaName(false), userId));
                tutorialId = 71;

                // Checking if GPS is enabled
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    // Reached only while GPS is on; locationManager was set when the LOGIN screen
                    // called initLocation, and this call builds a fresh one.
                    initLocation();

                } else {
                    Toast.makeText(this,
                            MainActivity.getInstance2().getResources()
                                    .getString(R.string.gps_not_enabled), Toast.LENGTH_SHORT).show();
                }

                // Cancel then start restarts the idle countdown; most logged-in screens below do
                // the same.
                IdleTimeoutService.idleTimer.cancel();
                IdleTimeoutService.idleTimer.start();
                // Show camp mode reminder only once after login
                if (!campModeShown) {
                    // Camp mode is read from the first enrollMode row only; any other value, or no
                    // row, shows the sync reminder instead.
                    if (enrollModeConstants != null
                            && enrollModeConstants.size() > 0
                            && enrollModeConstants.get(0).getValue().equalsIgnoreCase("CAMP_MODE")) {
                        showCampModeDialog();
                    } else {
                        SessionUtils.clearSyncStatus();
                        LandingFragment landingFragment = new LandingFragment();
                        landingFragment.showSyncReminder(true);
                    }
                    // Set whichever branch ran, so later HOME visits in this activity skip both.
                    campModeShown = true;
                }
                // Runs on every HOME visit, after the first-visit reminder logic.
                updateSyncStatus();

                fragmentManager1 = fragmentManager.beginTransaction();
                LandingFragment landingFragment = new LandingFragment();
                landingFragment.setArguments(args);
                fragmentManager1.replace(R.id.frame, landingFragment, "CPHM_FRAGMENT").addToBackStack("CPHM_FRAGMENT").commitAllowingStateLoss();
                getSupportFragmentManager().executePendingTransactions();
                // menu
                setMenuItemsHidden(null);
                // optionsMenu must already exist here; the menu_txn_fix item is shown unless the
                // hide_txn_fix_menu preference is true.
                optionsMenu.findItem(R.id.menu_txn_fix).setVisible(!SessionUtils.getBooleanPreference("hide_txn_fix_menu"));
                // Each index is built only while its loaded preference is false; the search-cache
                // load ends in onSearchResult, which refreshes the LandingFragment just added
                // under the CPHM_FRAGMENT tag.
                if (!SessionUtils.getBooleanPreference("searchCacheLoaded")){
                   getSearchViewModel().loadCache(AppHelper.getCurrentUser());//Load autocomplete cache

              }
                if(!SessionUtils.getBooleanPreference("soundexLoaded")){
                    getSoundexViewModel().loadIndex();

                }
                break;
            case ASHA_FAMILY:
                resetToolbar();
                SessionUtils.clearSyncStatus();
                tutorialId = 72;
                IdleTimeoutService.idleTimer.cancel();
                IdleTimeoutService.idleTimer.start();
                // sets title
                setHeader(getResources().getString(R.string.asha_form1));
                // sets fragment
                fragmentManager1 = fragmentManager.beginTransaction();
                // The cases below follow the same steps as HOME: new fragment, arguments, replace
                // under a tag, run pending transactions, then hide menu items.
                AshaFamilyFragment ashaFamilyFragment = new AshaFamilyFragment();
                ashaFamilyFragment.setArguments(args);
                fragmentManager1.replace(R.id.frame, ashaFamilyFragment, "CPHM_FRAGMENT").addToBackStack("CPHM_FRAGMENT").commitAllowingStateLoss();
                getSupportFragmentManager().executePendingTransactions();
                // menu
                setMenuItemsHidden(new int[]{
                        R.id.menu_sync,
                        R.id.menu_asha_format,
                        R.id.menu_orientation,
                        R.id.menu_txn_fix
                });
                break;

            case ASHA_FORM:
                resetToolbar();
                SessionUtils.clearSyncStatus();
                tutorialId = 73;
                IdleTimeoutService.idleTimer.cancel();
                IdleTimeoutService.idleTimer.start();
                // sets title
                setHeader(getResources().getString(R.string.asha_form2));
                // sets layout
                fragmentManager1 = fragmentManager.beginTransaction();
                CbacNormalFragment ashaFormFragment = new CbacNormalFragment();
                ashaFormFragment.setArguments(args);
                fragmentManager1.replace(R.id.frame, ashaFormFragment, "CPHM_FRAGMENT").addToBackStack("CPHM_FRAGMENT").commitAllowingStateLoss();
                getSupportFragmentManager().executePendingTransactions();
                // menu
                setMenuItemsHidden(new int[]{
                        R.id.menu_sync,
                        R.id.menu_asha_format,
                        R.id.menu_txn_fix
                });
                break;

            case ASHA_INDIVIDUAL:
                resetToolbar();
                SessionUtils.clearSyncStatus();
                tutorialId = 74;
                IdleTimeoutService.idleTimer.cancel();
                IdleTimeoutService.idleTimer.start();
                setHeader(getResources().getString(R.string.search_individual));
                // sets fragment
                fragmentManager1 = fragmentManager.beginTransaction();
                IndividualSearchFragment individualSearchFragment = new IndividualSearchFragment();
                individualSearchFragment.setArguments(args);
                fragmentManager1.replace(R.id.frame, individualSearchFragment, "CPHM_FRAGMENT")
                        .addToBackStack("CPHM_FRAGMENT").commitAllowingStateLoss();
                getSupportFragmentManager().executePendingTransactions();

                // The menu depends on the "FOR_SCREEN" argument
                if (args != null && args.containsKey("FOR_SCREEN") && args.get("FOR_SCREEN").equals("ASHA")) {
                    // A FOR_SCREEN value of ASHA hides four items; any other value, or none, hides
                    // only the sync item.
                    setMenuItemsHidden(new int[]{
                            R.id.menu_sync,
                            R.id.menu_asha_format,
                            R.id.menu_orientation,
                            R.id.menu_txn_fix
                    });

                } else {
                    setMenuItemsHidden(new int[]{R.id.menu_sync});
                }

                break;

            case INDIVIDUAL:
                resetToolbar();
                IdleTimeoutService.idleTimer.cancel();
                IdleTimeoutService.idleTimer.start();
                tutorialId = 50;
                setHeader(getResources().getString(R.string.individual));
                // sets fragment
                fragmentManager1 = fragmentManager.beginTransaction();
                // A new PatientLandingFragment is made here; the homeFragment field is left
                // untouched.
                PatientLandingFragment patientLandingFragment = new PatientLandingFragment();
                patientLandingFragment.setArguments(args);
                fragmentManager1.replace(R.id.frame, patientLandingFragment, "CPHM_FRAGMENT")
                        .addToBackStack("CPHM_FRAGMENT").commitAllowingStateLoss();
                getSupportFragmentManager().executePendingTransactions();
                // menu
                setMenuItemsHidden(new int[]{R.id.menu_sync, R.id.menu_orientation, R.id.menu_txn_fix});
                break;
            // CANCER_REPORT, TODAY_TASK, THIS_WEEK_TASK and MISSED_TASK do not call resetToolbar,
            // so the action bar stays as the previous screen left it.
            case CANCER_REPORT:
                SessionUtils.clearSyncStatus();
                tutorialId = 75;
                IdleTimeoutService.idleTimer.cancel();
                IdleTimeoutService.idleTimer.start();
                setHeader(getResources().getString(R.string.cancer_report));
                // sets fragment
                fragmentManager1 = fragmentManager.beginTransaction();
                ReportLandingFragment reportLandingFragment = new ReportLandingFragment();
                reportLandingFragment.setArguments(args);
                fragmentManager1.replace(R.id.frame, reportLandingFragment, "CPHM_FRAGMENT").addToBackStack("CPHM_FRAGMENT").commitAllowingStateLoss();
                getSupportFragmentManager().executePendingTransactions();
                //menu
                setMenuItemsHidden(new int[]{
                        R.id.menu_sync,
                        R.id.menu_workplan,
                        R.id.menu_orientation,
                        R.id.menu_txn_fix
                });
                break;
            case TODAY_TASK:
                SessionUtils.clearSyncStatus();
                tutorialId = 76;
                IdleTimeoutService.idleTimer.cancel();
                IdleTimeoutService.idleTimer.start();
                setHeader(getResources().getString(R.string.today_task));
                // sets fragment
                fragmentManager1 = fragmentManager.beginTransaction();
                ScreeningReportFragment screeningReportFragment = new ScreeningReportFragment();
                screeningReportFragment.setArguments(args);
                fragmentManager1.replace(R.id.frame, screeningReportFragment, "CPHM_FRAGMENT").addToBackStack("CPHM_FRAGMENT").commitAllowingStateLoss();
                getSupportFragmentManager().executePendingTransactions();
                setMenuItemsHidden(new int[]{
                        R.id.menu_sync,
                        R.id.menu_workplan,
                        R.id.menu_orientation,
                        R.id.menu_txn_fix
                });
                break;
            case THIS_WEEK_TASK:
                SessionUtils.clearSyncStatus();
                tutorialId = 77;
                IdleTimeoutService.idleTimer.cancel();
                IdleTimeoutService.idleTimer.start();
                setHeader(getResources().getString(R.string.this_week_task));
                // sets fragment
                fragmentManager1 = fragmentManager.beginTransaction();
                ReportFragment reportFragment = new ReportFragment();
                reportFragment.setArguments(args);
                fragmentManager1.replace(R.id.frame, reportFragment, "CPHM_FRAGMENT").addToBackStack("CPHM_FRAGMENT").commitAllowingStateLoss();
                getSupportFragmentManager().executePendingTransactions();
                setMenuItemsHidden(new int[]{
                        R.id.menu_sync,
                        R.id.menu_workplan,
                        R.id.menu_orientation,
                        R.id.menu_txn_fix
                });
                break;
            case MISSED_TASK:
                SessionUtils.clearSyncStatus();
                tutorialId = 78;
                IdleTimeoutService.idleTimer.cancel();
                IdleTimeoutService.idleTimer.start();
                setHeader(getResources().getString(R.string.missed_tasks));
                // sets fragment
                fragmentManager1 = fragmentManager.beginTransaction();
                PatientSearchFragment patientSearchFragment = new PatientSearchFragment();
                patientSearchFragment.setArguments(args);
                fragmentManager1.replace(R.id.frame, patientSearchFragment, "CPHM_FRAGMENT").addToBackStack("CPHM_FRAGMENT").commitAllowingStateLoss();
                getSupportFragmentManager().executePendingTransactions();
                setMenuItemsHidden(new int[]{
                        R.id.menu_sync,
                        R.id.menu_workplan,
                        R.id.menu_orientation,
                        R.id.menu_txn_fix
                });
                break;
            case CANCER_DASHBOARD:
                resetToolbar();
                SessionUtils.clearSyncStatus();
                tutorialId = 79;
                IdleTimeoutService.idleTimer.cancel();
                IdleTimeoutService.idleTimer.start();
                setHeader(getResources().getString(R.string.cancer_dashboard));
                // sets fragment
                fragmentManager1 = fragmentManager.beginTransaction();
                DashboardFragment dashboardFragment = new DashboardFragment();
                dashboardFragment.setArguments(args);
                fragmentManager1.replace(R.id.frame, dashboardFragment, "CPHM_FRAGMENT").addToBackStack("CPHM_FRAGMENT").commitAllowingStateLoss();
                getSupportFragmentManager().executePendingTransactions();
                setMenuItemsHidden(new int[]{
                        R.id.menu_sync,
                        R.id.menu_dashboard,
                        R.id.menu_orientation,
                        R.id.menu_txn_fix
                });
                break;

            case REGISTER_SUMMARY:
                resetToolbar();
                SessionUtils.clearSyncStatus();
                tutorialId = 80;
                // REGISTER_SUMMARY leaves the idle timer as it was.
                setHeader(getResources().getString(R.string.register_summary));
                // sets fragment
                fragmentManager1 = fragmentManager.beginTransaction();
                RegisterSummaryFragment registerSummaryFragment = new RegisterSummaryFragment();
                registerSummaryFragment.setArguments(args);
                fragmentManager1.replace(R.id.frame, registerSummaryFragment, "CPHM_FRAGMENT").addToBackStack("CPHM_FRAGMENT").commitAllowingStateLoss();
                getSupportFragmentManager().executePendingTransactions();
                setMenuItemsHidden(new int[]{
                        R.id.menu_sync,
                        R.id.menu_report,
                        R.id.menu_orientation,
                        R.id.menu_txn_fix
                });
                break;
            case CONTRIBUTORS:
                resetToolbar();
                SessionUtils.clearSyncStatus();
                tutorialId = 82;
                IdleTimeoutService.idleTimer.cancel();
                IdleTimeoutService.idleTimer.start();
                setHeader(getResources().getString(R.string.menu_contributors));
                // sets fragment
                fragmentManager1 = fragmentManager.beginTransaction();
                ContributorsFragment contributorsFragment = new ContributorsFragment();
                contributorsFragment.setArguments(args);
                fragmentManager1.replace(R.id.frame, contributorsFragment, "CPHM_FRAGMENT").addToBackStack("CPHM_FRAGMENT").commitAllowingStateLoss();
                getSupportFragmentManager().executePendingTransactions();
                setMenuItemsHidden(new int[]{
                        R.id.menu_sync,
                        R.id.menu_contributor,
                        R.id.menu_orientation,
                        R.id.menu_txn_fix

                });
                break;
            case SUBCENTRE_PROFILE:
                resetToolbar();
                SessionUtils.clearSyncStatus();
                tutorialId = 83;
                IdleTimeoutService.idleTimer.cancel();
                IdleTimeoutService.idleTimer.start();
                setHeader(getResources().getString(R.string.subcenter_profile));
                fragmentManager1 = fragmentManager.beginTransaction();
                // Created without the screen's arguments.
                SubcenterProfileFragment subcenterProfileFragment = new SubcenterProfileFragment();
                fragmentManager1.replace(R.id.frame, subcenterProfileFragment, "CPHM_FRAGMENT").addToBackStack("CPHM_FRAGMENT").commitAllowingStateLoss();
                getSupportFragmentManager().executePendingTransactions();
                setMenuItemsHidden(new int[]{
                        R.id.menu_sync,
                        R.id.menu_anm_profile,
                        R.id.menu_orientation,
                        R.id.menu_txn_fix
                });
                break;
            case SYNC_STATUS:
                resetToolbar();
                SessionUtils.clearSyncStatus();
                tutorialId = 81;
                IdleTimeoutService.idleTimer.cancel();
                IdleTimeoutService.idleTimer.start();
                setHeader(getResources().getString(R.string.sync_status));
                fragmentManager1 = fragmentManager.beginTransaction();
                SyncStatusFragment syncStatusFragment = new SyncStatusFragment();
                syncStatusFragment.setArguments(args);
                fragmentManager1.replace(R.id.frame, syncStatusFragment, "CPHM_FRAGMENT").addToBackStack("CPHM_FRAGMENT").commitAllowingStateLoss();
                getSupportFragmentManager().executePendingTransactions();
                setMenuItemsHidden(new int[]{
                        R.id.menu_sync,
                        R.id.menu_sync_status,
                        R.id.menu_orientation,
                        R.id.menu_txn_fix
                });
                break;
            case VIDEO_TUTORIAL:
                tutorialId = 84;
                IdleTimeoutService.idleTimer.cancel();
                IdleTimeoutService.idleTimer.start();
                fragmentManager1 = fragmentManager.beginTransaction();
                PdfReaderFragment pdfReaderFragment = new PdfReaderFragment();
                pdfReaderFragment.setArguments(args);
                // The tutorial screen keeps the previous header and is not added to the fragment
                // back stack.
                fragmentManager1.replace(R.id.frame, pdfReaderFragment, "CPHM_FRAGMENT").commitAllowingStateLoss();
                getSupportFragmentManager().executePendingTransactions();
                setMenuItemsHidden(new int[]{
                        R.id.menu_sync,
                        R.id.menu_video,
                        R.id.menu_orientation,
                        R.id.menu_txn_fix
                });
                break;
            case ASHA_SUBCENTRE:
                resetToolbar();
                SessionUtils.clearSyncStatus();
                tutorialId = 85;
                IdleTimeoutService.idleTimer.cancel();
                IdleTimeoutService.idleTimer.start();
                setHeader(getResources().getString(R.string.asha_form1));
                // sets fragment
                fragmentManager1 = fragmentManager.beginTransaction();
                SubcenterAshaFragment ahaSubcentreFragment = new SubcenterAshaFragment();
                ahaSubcentreFragment.setArguments(args);
                // This fragment's tag is ASHA_SCREEN, so onActivityResult and
                // refreshCurrentFragment, which look up CPHM_FRAGMENT, do not reach it.
                fragmentManager1.replace(R.id.frame, ahaSubcentreFragment, "ASHA_SCREEN").addToBackStack("ASHA_SCREEN").commitAllowingStateLoss();
                getSupportFragmentManager().executePendingTransactions();
                // Hide menu
                setMenuItemsHidden(new int[]{
                        R.id.menu_sync,
                        R.id.menu_anm_profile,
                        R.id.menu_orientation,
                        R.id.menu_txn_fix
                });
                break;
            case IEC_GUIDELINES:
                resetToolbar();
                SessionUtils.clearSyncStatus();
                tutorialId = 86;
                IdleTimeoutService.idleTimer.cancel();
                IdleTimeoutService.idleTimer.start();
                setHeader(getResources().getString(R.string.iec_guidelines));
                fragmentManager1 = fragmentManager.beginTransaction();
                HelpMainFragment helpfragment = new HelpMainFragment();
                fragmentManager1.replace(R.id.frame, helpfragment, "CPHM_FRAGMENT").addToBackStack("CPHM_FRAGMENT").commitAllowingStateLoss();
                getSupportFragmentManager().executePendingTransactions();
                setMenuItemsHidden(new int[]{
                        R.id.menu_sync,
                        R.id.menu_iec_guidelines,
                        R.id.menu_orientation,
                        R.id.menu_txn_fix
                });
                break;
            case FCM_MESSAGE:
                resetToolbar();
                SessionUtils.clearSyncStatus();
                tutorialId = 91;
                IdleTimeoutService.idleTimer.cancel();
                IdleTimeoutService.idleTimer.start();
                setHeader(getResources().getString(R.string.fcm_title));
                fragmentManager1 = fragmentManager.beginTransaction();
                FcmMessagesFragment fcmMessagesFragment = new FcmMessagesFragment();
                fcmMessagesFragment.setArguments(args);
                fragmentManager1.replace(R.id.frame, fcmMessagesFragment, "CPHM_FRAGMENT")
                        .addToBackStack("CPHM_FRAGMENT").commitAllowingStateLoss();
                getSupportFragmentManager().executePendingTransactions();
                setMenuItemsHidden(new int[]{
                        R.id.menu_sync,
                        R.id.menu_fcm_messages,
                        R.id.menu_orientation,
                        R.id.menu_txn_fix
                });
                break;
            // The language screen mirrors LOGIN: no action bar, location set up and idle timer
            // stopped.
            case HOME_ENROLLMENY:
                hideActionBar();
                SessionUtils.clearSyncStatus();
                tutorialId = 100;
                initLocation();
                FragmentTransaction fEnragmentManager1 = fragmentManager.beginTransaction();
                LanguageFragment multipleFragment = new LanguageFragment();
                multipleFragment.setArguments(args);
                fEnragmentManager1.replace(R.id.frame, multipleFragment, "CPHM_FRAGMENT")
                        .addToBackStack("CPHM_FRAGMENT").commitAllowingStateLoss();
                getSupportFragmentManager().executePendingTransactions();
                IdleTimeoutService.idleTimer.cancel();
                break;
            case WORKPLAN_LIST:
                resetToolbar();
                setHeader(getResources().getString(R.string.workplan));
                IdleTimeoutService.idleTimer.cancel();
                IdleTimeoutService.idleTimer.start();
                SessionUtils.clearSyncStatus();
                FragmentTransaction fEnragmentManager = fragmentManager.beginTransaction();
                WorkplanListFragment workplanListFragment = new WorkplanListFragment();
                workplanListFragment.setArguments(args);
                // Uses commit, as ASHA_HOME, the family screens, the ASHA dashboards,
                // VILLAGE_PROFILE and DATA_TRANSFER do; unlike commitAllowingStateLoss it throws
                // once the activity state has been saved.
                fEnragmentManager.replace(R.id.frame, workplanListFragment, "CPHM_FRAGMENT")
                        .addToBackStack("CPHM_FRAGMENT").commit();
                getSupportFragmentManager().executePendingTransactions();
                setMenuItemsHidden(new int[]{
                        R.id.menu_asha_search,
                        R.id.menu_workplan,
                        R.id.menu_orientation,
                        R.id.menu_txn_fix
                });
                break;

            case WORKPLAN_DETAIL_VIEW:
                resetToolbar();
                IdleTimeoutService.idleTimer.cancel();
                IdleTimeoutService.idleTimer.start();
                SessionUtils.clearSyncStatus();
                FragmentTransaction fEnragmentManager3 = fragmentManager.beginTransaction();
                WorkPlanFragment workPlanFragment = new WorkPlanFragment();
                workPlanFragment.setArguments(args);
                // Tagged WORKPLAN_DETAIL_FRAGMENT but added to the back stack under CPHM_FRAGMENT;
                // lookups by the CPHM_FRAGMENT tag do not find it.
                fEnragmentManager3.replace(R.id.frame, workPlanFragment, "WORKPLAN_DETAIL_FRAGMENT")
                        .addToBackStack("CPHM_FRAGMENT").commit();
                getSupportFragmentManager().executePendingTransactions();
                setMenuItemsHidden(new int[]{
                        R.id.menu_asha_search,
                        R.id.menu_orientation,
                        R.id.menu_txn_fix
                });
                break;

            case DASHBOARD_FILTER:
                resetToolbar();
                setHeader(getResources().getString(R.string.filter));
                IdleTimeoutService.idleTimer.cancel();
                IdleTimeoutService.idleTimer.start();
                SessionUtils.clearSyncStatus();
                FragmentTransaction fEnragmentManager6 = fragmentManager.beginTransaction();
                DashboardFilterFragment dashboardFilterFragment = new DashboardFilterFragment();
                dashboardFilterFragment.setArguments(args);
                fEnragmentManager6.replace(R.id.frame, dashboardFilterFragment, "CPHM_FRAGMENT")
                        .addToBackStack("CPHM_FRAGMENT").commit();
                getSupportFragmentManager().executePendingTransactions();
                setMenuItemsHidden(new int[]{
                        R.id.menu_asha_search,
                        R.id.menu_orientation,
                        R.id.menu_txn_fix
                });
                break;
            case VILLAGE_PROFILE:
                resetToolbar();
                setHeader(getResources().getString(R.string.lbl_village_profile));
                SessionUtils.clearSyncStatus();
                IdleTimeoutService.idleTimer.cancel();
                IdleTimeoutService.idleTimer.start();
                FragmentTransaction villageFragment =fragmentManager.beginTransaction();
                VillageProfileFragment villageProfileFragment= new VillageProfileFragment();
                villageProfileFragment.setArguments(args);
                villageFragment.replace(R.id.frame,villageProfileFragment,"CPHM_FRAGMENT").addToBackStack("CPHM_FRAGMENT").commit();
                getSupportFragmentManager().executePendingTransactions();
                setMenuItemsHidden(new int[]{
                        R.id.menu_asha_search,
                        R.id.menu_asha_village_prof,
                        R.id.menu_orientation,
                        R.id.menu_txn_fix
                });
                break;
            // ASHA_HOME sets no tutorialId and does not restart the idle timer, and its header
            // holds only the user id, e.g. Hi,  (42).
            case ASHA_HOME:
                resetToolbar();
                updateOrientation(false);
                setHeader("Hi,  (" + userId + ")");
                if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                    initLocation();
                } else {
                    Toast.makeText(this,
                            MainActivity.getInstance2().getResources()
                                    .getString(R.string.gps_not_enabled), Toast.LENGTH_SHORT).show();
                }
                if (!SessionUtils.getBooleanPreference("searchCacheLoaded")) {
                    getSearchViewModel().loadCache(AppHelper.getCurrentUser());
                }
                if (!SessionUtils.getBooleanPreference("soundexLoaded")) {
                    getSoundexViewModel().loadIndex();
                }
                optionsMenu.findItem(R.id.menu_txn_fix).setVisible(!SessionUtils.getBooleanPreference("hide_txn_fix_menu"));
                SessionUtils.clearSyncStatus();
                // Same index loading as HOME, but with no camp-mode dialog or sync reminder.
                HomeFragment homeScreenFragment = new HomeFragment();
                homeScreenFragment.setArguments(args);
                fragmentManager.beginTransaction().replace(R.id.frame, homeScreenFragment, "CPHM_FRAGMENT")
                        .addToBackStack("CPHM_FRAGMENT").commit();
                getSupportFragmentManager().executePendingTransactions();
                setMenuItemsHidden(null);
                break;
            case FAMILY_LANDING:
                resetToolbar();
                SessionUtils.clearSyncStatus();
                IdleTimeoutService.idleTimer.cancel();
                IdleTimeoutService.idleTimer.start();
                setHeader(getResources().getString(R.string.family_lower));
                FragmentTransaction familyLandingFragmentManager = fragmentManager.beginTransaction();
                FamilyLandingFragment familyLandingFragment = new FamilyLandingFragment();
                familyLandingFragment.setArguments(args);
                familyLandingFragmentManager.replace(R.id.frame, familyLandingFragment, "CPHM_FRAGMENT")
                        .addToBackStack("CPHM_FRAGMENT").commit();
                getSupportFragmentManager().executePendingTransactions();
                setMenuItemsHidden(new int[]{
                        R.id.menu_asha_search,
                        R.id.menu_orientation,
                        R.id.menu_txn_fix
                });
                break;
            case REPORT_LANDING:
                resetToolbar();
                SessionUtils.clearSyncStatus();
                IdleTimeoutService.idleTimer.cancel();
                IdleTimeoutService.idleTimer.start();
                setHeader("");
                FragmentTransaction reportlandingFragmentManager = fragmentManager.beginTransaction();
                // REPORT_LANDING shows the IndividualSearchFragment from app.family, a different
                // class from the imported app.help one that refreshCurrentFragment checks for.
                app.family.IndividualSearchFragment familyReportLandingFragment = new app.family.IndividualSearchFragment();
                familyReportLandingFragment.setArguments(args);
                reportlandingFragmentManager.replace(R.id.frame, familyReportLandingFragment, "CPHM_FRAGMENT")
                        .addToBackStack("CPHM_FRAGMENT").commit();
                getSupportFragmentManager().executePendingTransactions();
                setMenuItemsHidden(new int[]{
                        R.id.menu_txn_fix
                });
                break;

            case ADD_INDIVIDUAL_SCREEN:
                resetToolbar();
                SessionUtils.clearSyncStatus();
                SessionUtils.clearSyncStatus();
                IdleTimeoutService.idleTimer.cancel();
                IdleTimeoutService.idleTimer.start();
                setHeader(getResources().getString(R.string.add_individual));
                FragmentTransaction subcenterfragmentManager = fragmentManager.beginTransaction();
                IndividualEnrolmentFragment individualEnrolmentFragment = new IndividualEnrolmentFragment();
                individualEnrolmentFragment.setArguments(args);
                subcenterfragmentManager.replace(R.id.frame, individualEnrolmentFragment, "CPHM_FRAGMENT")
                        .addToBackStack("CPHM_FRAGMENT").commit();
                getSupportFragmentManager().executePendingTransactions();
                setMenuItemsHidden(new int[]{
                        R.id.menu_asha_search,
                        R.id.menu_orientation,
                        R.id.menu_txn_fix
                });
                break;
            case FAMILY_FORM:
                resetToolbar();
                SessionUtils.clearSyncStatus();
                IdleTimeoutService.idleTimer.cancel();
                IdleTimeoutService.idleTimer.start();
                setHeader(getResources().getString(R.string.add_family_title));
                FragmentTransaction familyFormFragment = fragmentManager.beginTransaction();
                FamilyFormFragment familyFormFragment1 = new FamilyFormFragment();
                familyFormFragment1.setArguments(args);
                familyFormFragment
                        .replace(R.id.frame, familyFormFragment1, "CPHM_FRAGMENT")
                        .addToBackStack("CPHM_FRAGMENT").commit();
                getSupportFragmentManager().executePendingTransactions();
                setMenuItemsHidden(new int[]{
                        R.id.menu_asha_search,
                        R.id.menu_orientation,
                        R.id.menu_txn_fix
                });
                break;
            case FAMILY_SEARCH_SCREEN:
                resetToolbar();
                SessionUtils.clearSyncStatus();
                IdleTimeoutService.idleTimer.cancel();
                IdleTimeoutService.idleTimer.start();
                setHeader(getResources().getString(R.string.lbl_individual_screen_header));
                FragmentTransaction familysearchFragmentManager = fragmentManager.beginTransaction();
                // The family search screen hosts CbacLandingFragment; role 9 users come back here
                // from FAMILY_LANDING.
                CbacLandingFragment familySearchFragment = new CbacLandingFragment();
                familySearchFragment.setArguments(args);
                familysearchFragmentManager.replace(R.id.frame, familySearchFragment, "CPHM_FRAGMENT")
                        .addToBackStack("CPHM_FRAGMENT").commit();
                getSupportFragmentManager().executePendingTransactions();
                setMenuItemsHidden(new int[]{
                        R.id.menu_asha_search,
                        R.id.menu_orientation,
                        R.id.menu_txn_fix
                });
                break;

            // Id 57 shows CbacNormalFragment, the class ASHA_FORM also uses, with a different
            // header and menu.
            case 57:
                resetToolbar();
                setHeader(getResources().getString(R.string.cbac_normal));
                SessionUtils.clearSyncStatus();
                IdleTimeoutService.idleTimer.cancel();
                IdleTimeoutService.idleTimer.start();

                FragmentTransaction cbacnormalfragmentManager = fragmentManager.beginTransaction();
                CbacNormalFragment cbacNormalFragment = new CbacNormalFragment();
                cbacNormalFragment.setArguments(args);
                cbacnormalfragmentManager.replace(R.id.frame, cbacNormalFragment, "CPHM_FRAGMENT")
                        .addToBackStack("CPHM_FRAGMENT").commit();
                getSupportFragmentManager().executePendingTransactions();


                setMenuItemsHidden(new int[]{
                        R.id.menu_asha_search,
                        R.id.menu_orientation,
                        R.id.menu_txn_fix
                });


                break;

            case 18:
                IdleTimeoutService.idleTimer.cancel();
                IdleTimeoutService.idleTimer.start();
                setHeader(getResources().getString(R.string.incentive_earned));
                SessionUtils.clearSyncStatus();
                tutorialId = 87;
                fragmentManager1 = fragmentManager.beginTransaction();
                IncentiveFragment incentiveFragment = new IncentiveFragment();
                incentiveFragment.setArguments(args);
                // Tagged CPHM_INCENTIVE_FRAGMENT, so the CPHM_FRAGMENT lookups skip it; this case
                // also leaves the action bar as it was.
                fragmentManager1.replace(R.id.frame, incentiveFragment, "CPHM_INCENTIVE_FRAGMENT").addToBackStack("CPHM_INCENTIVE_FRAGMENT").commitAllowingStateLoss();
                getSupportFragmentManager().executePendingTransactions();
                setMenuItemsHidden(new int[]{R.id.menu_incentive_earned,
                        R.id.menu_orientation,
                        R.id.menu_txn_fix});
                break;

            // Id 19 shares tutorialId 87 with id 18 and passes no arguments to its fragment.
            case 19:
                resetToolbar();
                SessionUtils.clearSyncStatus();
                tutorialId = 87;
                IdleTimeoutService.idleTimer.cancel();
                IdleTimeoutService.idleTimer.start();
                setHeader(getResources().getString(R.string.help));
                fragmentManager1 = fragmentManager.beginTransaction();
                HelpFragment helpFragment = new HelpFragment();
                fragmentManager1.replace(R.id.frame, helpFragment, "CPHM_FRAGMENT").addToBackStack("CPHM_FRAGMENT").commitAllowingStateLoss();
                getSupportFragmentManager().executePendingTransactions();
                setMenuItemsHidden(new int[]{
                        R.id.menu_sync,
                        R.id.menu_help_and_support,
                        R.id.menu_orientation,
                        R.id.menu_txn_fix
                });
                break;

            case 20:
                resetToolbar();
                SessionUtils.clearSyncStatus();
                // sets navBar
                tutorialId = 88;
                IdleTimeoutService.idleTimer.cancel();
                IdleTimeoutService.idleTimer.start();
                setHeader(getResources().getString(R.string.anm_dashboard));
                // sets layout
                fragmentManager1 = fragmentManager.beginTransaction();
                // For users other than role 9, navigateBack returns from id 20 to HOME.
                TelanganaDashboardFragment dashboardTelanganaFragment = new TelanganaDashboardFragment();
                dashboardTelanganaFragment.setArguments(args);
                fragmentManager1.replace(R.id.frame, dashboardTelanganaFragment, "CPHM_FRAGMENT")
                        .addToBackStack("CPHM_FRAGMENT").commitAllowingStateLoss();
                getSupportFragmentManager().executePendingTransactions();
                setMenuItemsHidden(new int[]{R.id.menu_sync,
                        R.id.menu_new_dashboard,
                        R.id.menu_orientation,
                        R.id.menu_txn_fix});
                break;
            case DASHBOARD_ASHA:
                resetToolbar();
                setHeader(getResources().getString(R.string.dashboard_title));
                IdleTimeoutService.idleTimer.cancel();
                IdleTimeoutService.idleTimer.start();
                SessionUtils.clearSyncStatus();
                FragmentTransaction ashaDashboardManager = fragmentManager.beginTransaction();
                app.dashboard2.DashboardFragment ashaDashboardFragment = new app.dashboard2.DashboardFragment();
                ashaDashboardFragment.setArguments(args);
                ashaDashboardManager.replace(R.id.frame, ashaDashboardFragment, "CPHM_FRAGMENT")
                        .addToBackStack("CPHM_FRAGMENT").commit();
                getSupportFragmentManager().executePendingTransactions();
                setMenuItemsHidden(new int[]{
                        R.id.menu_asha_search,
                        R.id.menu_asha_dashboard,
                        R.id.menu_orientation,
                        R.id.menu_txn_fix
                });
                break;
            case DASHBOARD_ASHA_TAB:
                resetToolbar();
                SessionUtils.clearSyncStatus();
                // set Layout
                FragmentTransaction dashboardManager = fragmentManager.beginTransaction();
                // The tab dashboard sets no header and leaves the idle timer as it was; role 9
                // users go back from it to DASHBOARD_ASHA.
                DashboardTabFragment dashboardAshaFragment = new DashboardTabFragment();
                dashboardAshaFragment.setArguments(args);
                dashboardManager.replace(R.id.frame, dashboardAshaFragment, "CPHM_FRAGMENT")
                        .addToBackStack("CPHM_FRAGMENT").commit();
                getSupportFragmentManager().executePendingTransactions();
                setMenuItemsHidden(new int[]{
                        R.id.menu_asha_search,
                        R.id.menu_orientation,
                        R.id.menu_txn_fix
                });
                break;
            case DATA_TRANSFER:
                resetToolbar();
                setHeader(getResources().getString(R.string.menu_data_transfer));
                SessionUtils.clearSyncStatus();
                IdleTimeoutService.idleTimer.cancel();
                IdleTimeoutService.idleTimer.start();
                fragmentManager1 =fragmentManager.beginTransaction();
                WifiTransferFragment wifiTransferFragment = new WifiTransferFragment();
                // DATA_TRANSFER changes no menu items, so the previous screen's hidden set stays.
                fragmentManager1.replace(R.id.frame,wifiTransferFragment,"CPHM_FRAGMENT").addToBackStack("CPHM_FRAGMENT").commit();
                getSupportFragmentManager().executePendingTransactions();
                break;
            // Ids with no case end here after the stack push and state change above have already
            // happened.
            default:
                break;

        }
    }

    /**
     * Read only by navigateBack when leaving DASHBOARD_FILTER.
     */
    private Bundle getPendingBundle() {
        return pendingBundle;
    }

    /**
     * Stays set until replaced; navigateBack does not clear it after use.
     */
    public void setPendingBundle(Bundle pendingBundle) {
        this.pendingBundle = pendingBundle;
    }


    /**
     * Shows the Camp Mode Subcenter dialog, where a subcenter has to be selected before going on.
     */
    public void showCampModeDialog() {
        View cphmSubcenter;
        // Reuses the date popup layout: its date label and date button are hidden and the
        // subcenter label and spinner shown in their place.
        final Dialog dialog = new Dialog(MainActivity.getInstance2());
        dialog.setContentView(R.layout.cphm_date_popup);
        dialog.setTitle("Camp Mode Subcenter");

        // The dialog takes 75% of the screen width and height.
        int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.75);
        int height = (int) (getResources().getDisplayMetrics().heightPixels * 0.75);
        dialog.getWindow().setLayout(width, height);
        // Not cancelable, so the back key does not close it; only a confirm with a real subcenter
        // does.
        dialog.setCancelable(false);
        cphmSubcenter = dialog.findViewById(R.id.tb_register_treatment_start_date_label);
        TextView talukDistict = (TextView) cphmSubcenter;
        cphmSubcenter = dialog.findViewById(R.id.anc_pnc_vist_date);
        Button ha_date = (Button) cphmSubcenter;
        talukDistict.setVisibility(View.GONE);
        ha_date.setVisibility(View.GONE);
        cphmSubcenter = dialog.findViewById(R.id.anc_pnc_date_save);
        ImageButton custom_date_confirm = (ImageButton) cphmSubcenter;
        cphmSubcenter = dialog.findViewById(R.id.popup_subcenter_text);
        TextView subCenterTxt = (TextView) cphmSubcenter;
        cphmSubcenter = dialog.findViewById(R.id.popup_subcenter_value);
        Spinner subCenterDropDown = (Spinner) cphmSubcenter;

        // Subcenter group
        subCenterTxt.setVisibility(View.VISIBLE);
        subCenterDropDown.setVisibility(View.VISIBLE);
        int counter = 0;
        // populate subcenter - list
        String[] subCenterNames;
        try {
            final List<subcenter> subCenterList = subCenterDao.queryBuilder().orderBy("id", true).query();
            // One slot more than the rows, for the placeholder at index 0; three subcenters,
            // ordered by id, give --Select-- then the three names, four entries in all.
            subCenterNames = new String[subCenterList.size() + 1];
            subCenterNames[counter++] = "--Select--";
            for (int index = 0; index < subCenterList.size(); index++) {
                subCenterNames[counter++] = subCenterList.get(index)
                        .getName();
            }
        } catch (SQLException exception) {
            // A query failure is rethrown unchecked and the dialog is not shown.
            throw new RuntimeException(exception);
        }
        ArrayAdapter<String> subCenterAdapter = new ArrayAdapter<>(getApplicationContext(), R.layout.spinner_textview, subCenterNames);
        subCenterDropDown.setAdapter(subCenterAdapter);

        subCenterDropDown.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int position, long id) {
                // Any selection, even the placeholder, restores the normal background after a
                // validation error.
                subCenterDropDown.setBackgroundResource(R.drawable.drop_down_selector);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {

            }

        });
        // Button - custom
        custom_date_confirm.setOnClickListener(v -> validateSubcenterSelection(subCenterDropDown, dialog, v));
        dialog.show();



    }

    /**
     * Re-applies the header for the screen now shown; screens not listed keep their current header
     * text.
     */
    public void updateHeaderForScreen() {
        if (currentScreen == ASHA_FAMILY) {
            setHeader(getResources().getString(R.string.asha_form1));
        } else if (currentScreen == ASHA_SUBCENTRE) {
            setHeader(getResources().getString(R.string.asha_form1));
        } else if (currentScreen == ASHA_FORM) {
            setHeader(getResources().getString(R.string.asha_form2));
        } else if (currentScreen == ASHA_INDIVIDUAL) {
            setHeader(getResources().getString(R.string.search_individual));
        } else if (currentScreen == INDIVIDUAL) {
            setHeader(getResources().getString(R.string.individual));
        } else if (currentScreen == TODAY_TASK) {
            setHeader(getResources().getString(R.string.today_task));
        } else if (currentScreen == THIS_WEEK_TASK) {
            setHeader(getResources().getString(R.string.this_week_task));
        } else if (currentScreen == MISSED_TASK) {
            setHeader(getResources().getString(R.string.missed_tasks));
        } else if (currentScreen == CANCER_DASHBOARD) {
            setHeader(getResources().getString(R.string.cancer_dashboard));
        } else if (currentScreen == REGISTER_SUMMARY) {
            setHeader(getResources().getString(R.string.register_summary));
        } else if (currentScreen == CONTRIBUTORS) {
            setHeader(getResources().getString(R.string.menu_contributors));
        } else if (currentScreen == SUBCENTRE_PROFILE) {
            setHeader(getResources().getString(R.string.subcenter_profile));
        } else if (currentScreen == SYNC_STATUS) {
            setHeader(getResources().getString(R.string.sync_status));
        } else if (currentScreen == IEC_GUIDELINES) {
            setHeader(getResources().getString(R.string.iec_guidelines));
        } else if (currentScreen == WORKPLAN_LIST) {
            setHeader(getResources().getString(R.string.cancer_report));
        } else if (currentScreen == 19) {
            setHeader(getResources().getString(R.string.help));
        }else if (currentScreen==REPORT_LANDING){
            setHeader(getResources().getString(R.string.individual));
        }
    }


    /**
     * Collects only the permissions not yet granted and asks for them in one request with code 0;
     * when both are granted nothing is requested.
     */
    public void requestPermissions() {
        List<String> reqList = new ArrayList<>();
        if (androidx.core.content.ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            reqList.add(Manifest.permission.CAMERA);
        }
        if (androidx.core.content.ContextCompat.checkSelfPermission(this, "android.permission.CLEAR_APP_CACHE")
                != PackageManager.PERMISSION_GRANTED) {
            reqList.add("android.permission.CLEAR_APP_CACHE");
        }
        if (!reqList.isEmpty()) {
            String[] req = reqList.toArray(new String[reqList.size()]);
            ActivityCompat.requestPermissions(this, req, 0);
        }
    }

    /**
     * headerText and versionText come from setupToolbar, so this works only after onCreate has set
     * up the toolbar; the version label is rewritten to v3.5 on each call.
     */
    public void setHeader(String text) {
        headerText.setText(text);
        versionText.setText(String.format("v%s", "3.5"));
    }
    public void loadSqlCipher(){
        // Load the SQLCipher native libraries
        SQLiteDatabase.loadLibs(this);
    }

    /**
     * Null or empty names return null. Otherwise the first village with that exact name is
     * returned; with no match it falls back to the first village named Other, and returns null
     * only when that is missing too.
     */
    public village findVillageByName(String villageName) {


        if (villageName == null || villageName.isEmpty()) {
            return null;
        }


        List<village> list = villageDao.queryForEq("name", villageName);


        if (list == null || list.size() <= 0) {
            list = villageDao.queryForEq("name", "Other");
        }
        if (list.size() > 0) {
            return list.get(0);
        } else {
            return null;
        }
    }

    /**
     * Village names mapped to the current user, in query order, including Other and with no
     * placeholder; a query failure is logged and rethrown unchecked. For mappings to A, Other and
     * B this returns A, Other, B.
     */
    public String[] getVillageNamesArray() {

        List<String> villageNames = new ArrayList<>();
        lc_user currentUser = AppHelper.getCurrentUser();
        try {
            List<lc_user_village_mapping> villageMappingList = villageMappingDao.queryBuilder().where().eq("lc_user_id", currentUser.getId()).query();
            for (int i = 0; i < villageMappingList.size(); i++) {
                villageNames.add(villageMappingList.get(i).getVillage_id().getName());
            }
        } catch (SQLException e) {

            new ResponseError("SQL Exception", e);
            throw new RuntimeException(e);

        }

        // Copies the list into an array of the same length; a user with no mappings gets an empty
        // array.
        String[] villageNamesArray = new String[villageNames.size()];
        for (int counter = 0; counter < villageNames.size(); counter++) {
            villageNamesArray[counter] = villageNames.get(counter);
        }
        return villageNamesArray;
    }

    /**
     * Returns the health worker's name from subcenter profile JSON, or an empty string when the
     * subcenter has no id or nothing matches. Query and JSON errors are logged and leave the name
     * found so far.
     */
    public String getAshaName(boolean isOnline) {
        String ashaName = "";
        try {
            if(AppHelper.getSubcenter()!=null && AppHelper.getSubcenter().getId() != null&& AppHelper.getSubcenter().getId().length()>0) {
                // Both branches skip rows whose ind_state is 2. The online branch reads update
                // type 2 profiles of the current subcenter, whose data holds an ASHA array of ID
                // and NAME entries; the entry whose ID equals the user id supplies a non-empty
                // NAME.
                if (isOnline) {
                    List<subcenter_profile> subcenterProfiles = anmProfileDao.queryBuilder().where()
                            .eq("type_of_update", 2).and().raw("( ind_state IS NULL OR ind_state != 2)").and()
                            .eq("subcenter_id", AppHelper.getSubcenter().getId()).query();

                    if (subcenterProfiles != null && subcenterProfiles.size() > 0) {
                        for (int i = 0; i < subcenterProfiles.size(); i++) {
                            subcenter_profile subcenterProfile = subcenterProfiles.get(i);
                            JSONObject jsonObject = new JSONObject(subcenterProfile.getData());
                            if (jsonObject.has("ASHA")) {
                                JSONArray ashaDetailsArray = new JSONArray(jsonObject.getString("ASHA"));
                                for (int j = 0; j < ashaDetailsArray.length(); j++) {
                                    JSONObject ashaData = (JSONObject) ashaDetailsArray.get(j);
                                    if (ashaData.has("ID") && ashaData.getString("ID").equals(getAppUserId())) {
                                        if (ashaData.has("NAME") && ashaData.optString("NAME").length() > 0) {
                                            ashaName = ashaData.optString("NAME");
                                        }
                                        // This break ends only the inner loop, so a later profile
                                        // with a matching ID can still replace the name.
                                        break;
                                    }
                                }
                            }
                        }

                    }

                } else {
                    // The offline branch reads update type 1 profiles across all subcenters and
                    // returns the NAME of the first whose anmId equals the user id, even when that
                    // NAME is empty; data with anmId 42 and NAME N gives N for user 42. A profile
                    // with bad JSON is skipped.
                    List<subcenter_profile> subcenterProfiles = anmProfileDao.queryBuilder().where().eq("type_of_update", 1).and().raw("( ind_state IS NULL OR ind_state != 2)").query();
                    if (subcenterProfiles != null && subcenterProfiles.size() > 0) {
                        for (int i = 0; i < subcenterProfiles.size(); i++) {
                            subcenter_profile subcenterProfile = subcenterProfiles.get(i);
                            try {
                                JSONObject jsonObject = new JSONObject(subcenterProfile.getData());
                                if (jsonObject.optString("anmId").equals(getAppUserId())) {
                                    return jsonObject.optString("NAME");
                                }
                            } catch (JSONException j) {
                                j.getMessage();
                            }

                        }

                    }
                }
            }
        } catch (SQLException | JSONException e) {
            new ResponseError("Exception", e);
        }
        return ashaName;
    }

    /**
     * Creates the search view model on first use; HOME, ASHA_HOME and the sync and edit callbacks
     * all go through here.
     */
    public SearchCacheViewModel getSearchViewModel(){
        if(searchViewModel==null){
            initSearchViewModel();
        }
        return searchViewModel;
    }

    /**
     * Plays videoNumber.mp3 from the media directory and then shows the video. When the file is
     * missing it downloads the MP3 if online, without showing the video, or shows the video
     * directly if offline.
     */
    public void showAudio(String videoNumber) {
        new StringBuilder().append("showAudio:videoNumber:").append(videoNumber);
        File cphmDir = StorageDirsKt.getMediaDir(this);
        File mp3File = new File(cphmDir + File.separator + videoNumber +
                ".mp3");
        if (mp3File.exists()) {
            playAudio(mp3File);
            showVideo(videoNumber);
        } else {
            if (AppHelper.isNetworkAvailable(MainActivity.getInstance2().getApplicationContext())) {

                String PDF_URL = ServerAddress.of("https://media.example/getVideo?videoName=") + videoNumber + ".mp3";
                DownloadTask download = new DownloadTask(MainActivity.getInstance2());
                download.execute(PDF_URL);
            } else {
                showVideo(videoNumber);
            }
        }

    }

    /**
     * Opens videoNumber.pdf from the media directory and then goes on to showAudio, so a full
     * chain is PDF, then audio, then video. A missing file offers the download when online, or
     * skips to the audio step when offline.
     */
    public void showPdf(String videoNumber) {
        new StringBuilder().append("showPDF:videoNumber:").append(videoNumber);
        File cphmDir = StorageDirsKt.getMediaDir(this);
        File PdfFile = new File(cphmDir, videoNumber +
                ".pdf");
        if (PdfFile.exists()) {

            openPdf(PdfFile);
            showAudio(videoNumber);

        } else if ("No_File".equalsIgnoreCase(videoNumber)) {
            AppHelper.showFileUnavailableDialog(this);
        } else {
            if (AppHelper.isNetworkAvailable(MainActivity.getInstance2().getApplicationContext())) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.getInstance2());
                alertDialog.setTitle(videoNumber + ".pdf");
                alertDialog.setMessage(MainActivity.getInstance2().getString(R.string.download_now))
                        .setCancelable(false)
                        .setPositiveButton(MainActivity.getInstance2().getResources().getString(R.string.yes), (dialog, id) -> downloadPdf(videoNumber, dialog, id));
                alertDialog.setNegativeButton(MainActivity.getInstance2().getResources().getString(R.string.no), (dialog, id) -> cancelDialog(dialog, id));
                AlertDialog alert = alertDialog.create();
                alert.show();
            } else {

                // Offline, the missing PDF is skipped and the audio and video steps still run.
                showAudio(videoNumber);
            }
        }

    }

    /**
     * Returns the window manager obtained from the system service.
     */
    @Override
    public WindowManager getWindowManager() {
        return (WindowManager) getSystemService(WINDOW_SERVICE);
    }

    /**
     * Chooses the tutorial number: a selected care area above 0 uses the current screening step,
     * exactly 0 uses the patient landing tab, and below 0, as navigateTo sets it, uses tutorialId.
     * A negative number shows a not-available toast.
     */
    public void showTutorial() {
        int videoNumber;
        if (CareAreaState.getSlectedCareArea() > 0) {
            videoNumber = NcdScreeningFragment.getCurrentStep();
        } else if (CareAreaState.getSlectedCareArea() == 0) {
            videoNumber = PatientLandingFragment.getSelectedTab();
        } else {
            videoNumber = tutorialId;
        }
        if (videoNumber >= 0) {
            File cphmDir = StorageDirsKt.getMediaDir(this);
            if (videoNumber >= 0 && videoNumber < 50) {
                // Numbers 0 to 49 open a dialog at 60% of the screen with IEC, guideline and
                // application-help buttons; 50 and up open the application help PDF directly, e.g.
                // HOME's tutorialId 71.
                final int finalVideoNumber = videoNumber;
                Dialog dialog = new Dialog(MainActivity.getInstance2());
                dialog.setContentView(R.layout.help_option_dialog);
                int width = (int) (getResources().getDisplayMetrics().widthPixels * 0.60);
                int height = (int) (getResources().getDisplayMetrics().heightPixels * 0.60);
                dialog.getWindow().setLayout(width, height);
                Button home_enrollment_iec_help = (Button) dialog.findViewById(R.id.imageview_general_cancer_registration);
                Button home_enrollment_guidelines_help = (Button) dialog.findViewById(R.id.imageview_general_cancer_registration_guide);
                Button home_enrollment_application_help = (Button) dialog.findViewById(R.id.imageview_general_cancer_registration_app);
                home_enrollment_iec_help.setOnClickListener(v -> openIecGuide(finalVideoNumber, dialog, cphmDir, v));
                home_enrollment_guidelines_help.setOnClickListener(v -> openGuidelines(dialog, finalVideoNumber, cphmDir, v));
                home_enrollment_application_help.setOnClickListener(v -> openApplicationHelp(dialog, finalVideoNumber, v));
                dialog.show();
            } else {
                showPdf(AppHelper.getVideoFileName(videoNumber, "Application Help"));

            }
        } else {
            Toast.makeText(this, MainActivity.getInstance2().getResources().getString(R.string.tutorial_not_available), Toast.LENGTH_SHORT).show();
        }
    }

    public DatabaseHelper getDatabaseHelper() {
        // get our database from the database helper
        SessionUtils.setCurrentActivity(this);
        // Created once and opened with the database password; the same helper serves later calls
        // until reinitializeDatabase replaces it.
        if (databaseHelper == null) {
            databaseHelper = new DatabaseHelper(MainActivity.this.getApplicationContext());
            databaseHelper.getWritableDatabase(SessionUtils.getDbPassword());
        }
        // Every call restarts the idle timer, so each database access counts as user activity.
        IdleTimeoutService.idleTimer.cancel();
        IdleTimeoutService.idleTimer.start();
        return databaseHelper;
    }

    /**
     * Replaces the helper without checking the old one, marks the new one as the database instance
     * and fetches the five DAO fields again so they point at it.
     */
    public void reinitializeDatabase() {
        SessionUtils.setCurrentActivity(this);
        databaseHelper = new DatabaseHelper(getApplicationContext());
        databaseHelper.getWritableDatabase(SessionUtils.getDbPassword());
        databaseHelper.setDBInstance();
        // getDatabaseHelper now returns the new helper, since databaseHelper is no longer null.
        subCenterDao = getDatabaseHelper().getSubCenterRuntimeExcetionDao();
        villageDao = getDatabaseHelper().getVillageRuntimeExcetionDao();
        constantDao = getDatabaseHelper().getConstantTableRuntimeExcetionDao();
        anmProfileDao = getDatabaseHelper().getANMProfileRuntimeExcetionDao();
        villageMappingDao = getDatabaseHelper().getVillageMappingRuntimeDao();
    }


    /**
     * Builds a fresh LocationManager and listener and picks the best enabled provider for fine
     * accuracy; getBestProvider returns null when no provider is enabled. The listener is not
     * registered with the manager here.
     */
    public void initLocation() {
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        locationListener = new LocationUpdatesListener();
        // Getting the name of the best provider
        criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        bestProvider = locationManager.getBestProvider(criteria, true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes first to the fragment tagged CPHM_FRAGMENT, so fragments under other
        // tags do not receive results through here.
        Fragment frag = getSupportFragmentManager().findFragmentByTag("CPHM_FRAGMENT");
        if (frag != null) {
            frag.onActivityResult(requestCode, resultCode, data);
        }
        // GPS settings result: location is set up again only if the GPS provider is now on.
        if (requestCode == gpsRequestCode) {
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                initLocation();

            } else {
                Toast.makeText(this, "GPS is not enabled,device locations cannot be captured", Toast.LENGTH_SHORT).show();
            }
        } else if (resultCode == RESULT_OK && (requestCode >= 1001 && requestCode <= 1017)) {
            // Speech results for codes 1001 to 1017 come back as a list of phrases; the chosen one
            // goes to setRemarksFromSpeech with the same request code.
            ArrayList<String> result = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            speechAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, result);
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            alertDialog.setTitle(getString(R.string.select));
            alertDialog.setNegativeButton(getString(R.string.cancel_caps), (dialog, which) -> dismissDialog(dialog, which));
            alertDialog.setAdapter(speechAdapter, (dialog, item) -> setRemarksFromSpeech(requestCode, dialog, item));
            alertDialog.show();
        }
    }

    public String getAppUserId() {
        return userId;
    }

    /**
     * Setting the id also reloads the rule display names and code tables, on every call.
     */
    public void setUserId(String userId) {
        this.userId = userId;
        AppHelper.loadRuleDisplayNames();
        AppHelper.loadCodeTables();
    }

    /**
     * Like getVillageNamesArray, but starts with --Select--, leaves out villages named Other in
     * any case, and on any error logs it and returns what was collected. Mappings to A, Other and
     * B give --Select--, A, B.
     */
    public List<String> getVillageNames() {
        List<String> villageNames = new ArrayList<>();
        lc_user currentUser = AppHelper.getCurrentUser();
        try {
            List<lc_user_village_mapping> villageMappingList = villageMappingDao.queryBuilder().where().eq("lc_user_id", currentUser.getId()).query();
            villageNames.add("--Select--");
            for (int counter = 0; counter < villageMappingList.size(); counter++) {
                lc_user_village_mapping ConcreteVillageMapping = villageMappingList.get(counter);
                if (!ConcreteVillageMapping.getVillage_id().getName()
                        .equalsIgnoreCase("Other")) {
                    villageNames.add(ConcreteVillageMapping.getVillage_id().getName());
                }
            }
        } catch (Exception e) {
            new ResponseError("Exception occur", e);
        }
        return villageNames;
    }

    /**
     * Filters mappings by getAppUserId. For each village, the first profile with both NAME and POP
     * set adds NAME mapped to POP as an int, e.g. POP 1200 gives 1200.
     */
    public HashMap<String, Integer> getPopulationByVillage() {
        try {
            List<lc_user_village_mapping> villageMappingList = villageMappingDao.queryBuilder()
                    .where().eq("lc_user_id", getAppUserId()).query();

            for (int i = 0; i < villageMappingList.size(); i++) {
                List<subcenter_profile> anmProfileList = anmProfileDao.queryBuilder()
                        .where().eq("village_id", villageMappingList.get(i).getVillage_id().getId()).query();

                if (anmProfileList != null && anmProfileList.size() > 0) {
                    subcenter_profile anm = anmProfileList.get(0);

                    if (anm.getData() != null) {
                        JSONObject profileData = new JSONObject(anm.getData());

                        if (profileData.has("NAME") && profileData.optString("NAME").length() > 0
                                && profileData.has("POP") && profileData.optString("POP").length() > 0) {
                            // A non-numeric POP throws, the catch logs it, and the loop ends with
                            // the villages read so far; POP 12a stops it at that village.
                            populationByVillage.put(profileData.optString("NAME"), Integer.parseInt(profileData.optString("POP")));
                        }
                    }
                }
            }
        } catch (Exception e) {
            new ResponseError("Exception occur", e);
        }
        return populationByVillage;
    }

    /**
     * Opens dlc.properties from the assets on each call and returns the value for key, or an empty
     * string when the key is missing or the asset cannot be read.
     */
    public String readProperty(String key) {
        AssetManager am = getAssets();
        String propertyValue = "";
        try {
            dlcProperties = new Properties();
            InputStream propertyStream = am.open("dlc.properties");
            dlcProperties.load(propertyStream);
            propertyValue = dlcProperties.getProperty(key, "");
        } catch (IOException ioException) {
            new ResponseError("IOException readPropertiesFile", ioException);
        }

        return propertyValue;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed here and asks for confirmation through confirmExit; other keys
        // get the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            confirmExit();
            return true;

        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Subscribes to each topic named in the array; a JSONException stops the loop at that entry,
     * and subscriptions already requested stay.
     */
    public void subscribeFcmChannels(JSONArray json_array) {
        String channelName;
        try {
            for (int i = 0; i < json_array.length(); i++) {
                channelName = json_array.getString(i);
                FirebaseMessaging.getInstance().subscribeToTopic(channelName).addOnCompleteListener(
                        task -> {
                            showFcmTokenResult(task);
                        }
                );
            }
        } catch (JSONException json) {
            new ResponseError("JSON Exception fcmChannelList", json);
        }
    }

    /**
     * Only the fragment tagged CPHM_FRAGMENT is refreshed: a LandingFragment reloads its search
     * cache, an app.help IndividualSearchFragment its suggestions. The options menu is rebuilt in
     * every case.
     */
    public void refreshCurrentFragment() {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("CPHM_FRAGMENT");
        if (fragment != null) {
            if (fragment instanceof LandingFragment) {
                ((LandingFragment) fragment).refreshSearchCache();
            } else if (fragment instanceof IndividualSearchFragment) {
                ((IndividualSearchFragment) fragment).refreshSuggestions();
            }
        }
        invalidateOptionsMenu();
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Passing true adds the one-second wait in updateOrientation before the orientation is
        // set.
        updateOrientation(true);
        List<lc_user> lcUsers = getDatabaseHelper().getLoginRuntimeExcetionDao().queryForEq("locked", Boolean.FALSE);
        // Warns about missing internet only when unlocked users exist, no login sync is running
        // and the network is down.
        if (!LoginFragment.syncInProgress && lcUsers != null && lcUsers.size() > 0 && !AppHelper.isNetworkAvailable(MainActivity.getInstance2().getApplicationContext())) {
            Toast.makeText(this, getResources().getString(R.string.internet_connection_not_found), Toast.LENGTH_LONG).show();
        }
        clearAppCache();
        // Registers the monitor on each resume with the filter built in onCreate.
        registerReceiver(networkReceiver, receiverFilter);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Leaving the foreground records the login state as false through
        // NotificationLaunchHelper.
        stopBackgroundSync();
    }

    public void stopBackgroundSync() {
        NotificationLaunchHelper.saveLoginState(getApplicationContext(), false, null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the static instance and background so they no longer refer to this activity.
        MainActivity.instance2 = null;
        background = null;
        android.os.Process.killProcess(android.os.Process.myPid());
        SharedPreferences sharedPreferences = getSharedPreferences("clear_cache", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.clear();
        editor.apply();
        clearAppCache();
        if (databaseHelper != null) {
            OpenHelperManager.releaseHelper();
            databaseHelper = null;
        }
        @SuppressLint("SimpleDateFormat") SimpleDateFormat simpleDtaeFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        simpleDtaeFormat.format(new Date());
    }

    /**
     * Any touch or key restarts the idle countdown.
     */
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        IdleTimeoutService.idleTimer.cancel();
        IdleTimeoutService.idleTimer.start();
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }


    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        return super.dispatchKeyEvent(event);
    }

    /**
     * Adds a value with its id to the search cache; refreshSearchIndex removes one.
     */
    public void refreshSearchSuggestions(String value, String id) {
        getSearchViewModel().addEntry(value, id);
    }
    /**
     * Adds a value to the soundex index together with its individual and village ids.
     */
    public void syncSoundexEntry(String value,String individualId,String villageId){
        getSoundexViewModel().addEntry(value,individualId,villageId);
    }

    /**
     * Runs only when CLEAR_APP_CACHE is granted. It calls the hidden
     * PackageManager.freeStorageAndNotify by reflection, asking the system to free up to
     * Long.MAX_VALUE bytes of cache; any reflection failure is logged and otherwise ignored.
     */
    void clearAppCache() {
        if (androidx.core.content.ContextCompat.checkSelfPermission(this, "android.permission.CLEAR_APP_CACHE") == PackageManager.PERMISSION_GRANTED) {
            if (cacheObserver == null) {
                cacheObserver = new CacheClearObserver();
            }
            PackageManager pm = getPackageManager();
            Class[] parameterTypes = {long.class, android.content.pm.IPackageDataObserver.class};
            Long freeSize = Long.MAX_VALUE;
            try {
                pm.getClass().getMethod("freeStorageAndNotify", parameterTypes).invoke(pm, freeSize, cacheObserver);
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException exception) {
                new ResponseError("NoSuchMethod/ Illegal Access/Aurgument/Target Exception Clearcache", exception);
            }
        }
    }

    /**
     * True only while a player exists and is playing; a paused track counts as not playing.
     */
    public boolean isAudioPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    public void setBackground(Drawable backgroundDrawable) {
        background = backgroundDrawable;
    }

    public Drawable getBackground() {
        return background;
    }

    /**
     * Returns Settings.Secure.ANDROID_ID, or an empty string when the system gives none.
     */
    public String getAndroidId() {
        String deviceImei = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        if (deviceImei == null) {
            deviceImei = "";
        }
        return deviceImei;
    }

    /**
     * Receives the cache-clearing callback from clearAppCache; its result is not acted on.
     */
    private class CacheClearObserver extends android.content.pm.IPackageDataObserver.Stub {
        @Override
        public void onRemoveCompleted(String packageName, boolean succeeded) {
        }
    }

}
