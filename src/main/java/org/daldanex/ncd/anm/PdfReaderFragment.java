/*
 * Shows one PDF from a rotating set of five, one page at a time, plays a matching audio track, and
 * records reading progress in the PDF_PREFERENCES store. onCreateView drives startup: prepareFiles
 * reads the chosen document's entry from the constant table, sets the static file paths and
 * display delay, and requests the PDF when it is absent; loadPdf then opens the renderer and
 * resumes at the saved page. Each shown page arms a timer that marks it viewed after displayDelay
 * ms, and only a viewed page lets an upward fling move on. Finishing the last page advances the
 * stored document index, and ReaderHandler maps message codes 1 to 3 to an audio download, a
 * reload and a restart at page 0.
 */
package org.daldanex.ncd.anm;

import app.network.ServerAddress;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.core.view.GestureDetectorCompat;
import androidx.fragment.app.Fragment;

import app.log.ResponseError;
import app.util.AppHelper;
import app.util.StorageDirsKt;

import com.j256.ormlite.dao.RuntimeExceptionDao;

import download.DownloadTask;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.daldanex.ncd.anm.staging.R;
import org.daldanex.ncd.common.ormlite.constant;
import org.daldanex.ncd.common.utils.TouchImageView;
import org.json.JSONException;
import org.json.JSONObject;

public class PdfReaderFragment extends Fragment implements GestureDetector.OnGestureListener {

    PdfRenderer pdfRenderer;
    Context context;
    GestureDetectorCompat gestureDetector;
    /**
     * The single page currently open; showPage closes it before opening the next because a
     * PdfRenderer allows only one open page at a time.
     */
    PdfRenderer.Page renderedPage;
    TouchImageView pageImage;
    int pageIndex;
    int pageCount;
    View rootView;
    /**
     * Fragment arguments captured in onCreate and handed back to navigateTo whenever the reader
     * leaves.
     */
    Bundle savedState = null;

    public ReaderHandler handler;

    /**
     * Keys into the pdf_details JSON; the stored PDF_TO_DISPLAY index selects one, and an index of
     * 5 or more falls back to 0.
     */
    static final String[] pdfTypes = {"ht", "dia", "oral", "brst", "crv"};

    /**
     * One flag per page, set by the display timer; onFling lets the reader move forward only from
     * a flagged page.
     */
    boolean[] viewedPages;

    /**
     * Static, so the paths chosen by prepareFiles are shared by every instance and stay until
     * prepareFiles replaces them.
     */
    static File pdfFile;
    static File audioFile;

    /**
     * Milliseconds a page must stay on screen before it counts as viewed; prepareFiles replaces
     * the 5000 default with the document's drn value.
     */
    static long displayDelay = 5000;

    /**
     * Computed once at class initialization from MainActivity.getInstance2(), so every instance
     * uses the same directory.
     */
    static final File pdfDir = StorageDirsKt.getStorageDir(MainActivity.getInstance2());

    public PdfReaderFragment() {
        pageIndex = 0;
    }

    /**
     * Builds both paths from the names in the selected details object, e.g. a pdf value of x gives
     * pdfDir/x.pdf and an audio value of x gives pdfDir/x.mp3. A missing key throws JSONException,
     * which is only logged and leaves any path not yet assigned at its earlier value; a missing
     * PDF is requested from the server only while a network is available.
     */
    private static void prepareFiles(Context context) {
        JSONObject pdfDetails = loadPdfDetails(context);
        if (pdfDetails != null) {
            try {
                pdfFile = new File(pdfDir + File.separator + pdfDetails.getString("pdf") + ".pdf");
                audioFile = new File(pdfDir + File.separator + pdfDetails.getString("audio") + ".mp3");
                displayDelay = Long.parseLong(pdfDetails.optString("drn"));
            } catch (JSONException e) {
                new ResponseError("JSON Exception fetchPDFandAudio", e);
            }
        }
        if (pdfFile != null && !pdfFile.exists() && AppHelper.isNetworkAvailable(context)) {
            String pdfDownloadUrl = ServerAddress.of("https://api.example/getVideo?videoName=") + pdfFile.getName();
            DownloadTask pdfDownload = new DownloadTask(context);
            pdfDownload.startDownload(pdfDownloadUrl);
        }
    }

    /**
     * Reads the first constant row of type pdf_details, parses its value as a JSON object and
     * returns the child keyed by the current document type. With no row, or on a JSON error, an
     * empty object comes back, so callers never get null; a database error is rethrown unchecked.
     */
    private static JSONObject loadPdfDetails(Context context) {
        JSONObject jsonObject = new JSONObject();
        RuntimeExceptionDao<constant, Integer> constantTableRuntimeExcetionDao = MainActivity.getInstance2().getDatabaseHelper().getConstantTableRuntimeExcetionDao();
        try {
            List<constant> constants = constantTableRuntimeExcetionDao.queryBuilder().where().eq("type", "pdf_details").query();
            if (constants != null && constants.size() > 0) {
                constant constantDetails = constants.get(0);
                JSONObject details = new JSONObject(constantDetails.getValue());
                jsonObject = details.getJSONObject(pdfTypes[getPdfToDisplay(context)]);
            }
        } catch (JSONException e) {
            new ResponseError("JSON Exception getFilesDetails", e);
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        return jsonObject;
    }

    /**
     * Clamps the stored index into pdfTypes: after the fifth document savePdfToDisplay stores 5,
     * which is read back here as 0, so the rotation starts over.
     */
    private static int getPdfToDisplay(Context applicationContext) {
        int pdfNumber = getPrefs(applicationContext).getInt("PDF_TO_DISPLAY", 0);
        if (pdfNumber >= pdfTypes.length) {
            pdfNumber = 0;
        }
        return pdfNumber;
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("PDF_PREFERENCES", Context.MODE_PRIVATE);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.pdfreader, container, false);
        initViews(rootView);
        return rootView;
    }

    /**
     * The handler and context are set before prepareFiles and loadPdf because showPage posts its
     * timer through the handler and the timer writes preferences through context.
     */
    private void initViews(View view) {
        gestureDetector = new GestureDetectorCompat(getContext(), PdfReaderFragment.this);
        pageImage = view.findViewById(R.id.pdf_renderer);
        context = getContext();
        handler = new ReaderHandler();

        pageImage.setOnTouchListener(this::handleTouch);
        prepareFiles(context);
        loadPdf();
    }

    /**
     * Opens pdfFile read-only, builds the renderer, clears the viewed flags and shows the page
     * saved in PAGE_TO_DISPLAY, then starts the audio when its file exists. An absent file makes
     * the open throw FileNotFoundException, which is only logged, leaving no renderer and no page.
     */
    private void loadPdf() {
        ParcelFileDescriptor input = null;
        try {
            if (pdfFile != null) {
                input = ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY);
                if (input != null) {
                    pdfRenderer = new PdfRenderer(input);
                    // The renderer now owns the descriptor and closes it in its own close().
                    input = null;
                    pageCount = pdfRenderer.getPageCount();
                    // Every page starts unviewed on each load, so progress within a document
                    // survives only as the saved page index.
                    viewedPages = new boolean[pageCount];
                    for (int idx = 0; idx < pageCount; idx++) {
                        viewedPages[idx] = false;
                    }
                    // A saved index at or beyond pageCount makes showPage leave the reader instead
                    // of rendering, e.g. index 7 in a 5-page file.
                    int pageToDisplay = getPageToDisplay(getContext());
                    showPage(pageToDisplay);
                    if (audioFile.exists()) {
                        MainActivity.getInstance2().playAudio(audioFile);
                    }
                }
            }
        } catch (FileNotFoundException e) {
            new ResponseError("FileNotFound Exception loadPDFAudio", e);
        } catch (IOException e) {
            new ResponseError("IOException loadPDFAudio", e);
        } finally {
            // Reached only when the renderer was not built, since a successful build clears input;
            // the descriptor is closed here instead.
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    new ResponseError("IOException loadPDFAudio", e);
                }
            }
        }
    }

    private static int getPageToDisplay(Context applicationContext) {
        return getPrefs(applicationContext).getInt("PAGE_TO_DISPLAY", 0);
    }

    /**
     * Feeds every touch to the gesture detector and returns true, so the image view's own
     * onTouchEvent is not called; the detector's return value is ignored, which is why onDown
     * returning false does not stop the fling and tap callbacks.
     */
    private boolean handleTouch(View view, MotionEvent motionEvent) {
        gestureDetector.onTouchEvent(motionEvent);
        return true;
    }


    @Override
    public boolean onDown(MotionEvent motionEvent) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent motionEvent) {

    }

    /**
     * A tap pauses the audio when MainActivity reports it playing and resumes it otherwise.
     */
    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {
        if (MainActivity.getInstance2().isAudioPlaying()) {
            MainActivity.getInstance2().pauseAudio();
        } else {
            MainActivity.getInstance2().resumeAudio();
        }
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent downEvent, MotionEvent freshEvent, float v, float v1) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent motionEvent) {

    }

    /**
     * Only vertical flings count: the finger must travel more than 100 px and move faster than 100
     * px/s vertically. deltaY is end minus start, so a downward swipe is positive and goes back
     * one page, stopping at the first; an upward swipe advances only from a viewed page. Example:
     * down at y=600 and up at y=300 gives -300, which advances; on the last page it asks for index
     * pageCount, making showPage leave the reader.
     */
    @Override
    public boolean onFling(MotionEvent downEvent, MotionEvent freshEvent, float v, float velocity) {
        float deltaY = freshEvent.getY() - downEvent.getY();
        if (Math.abs(deltaY) > 100 && Math.abs(velocity) > 100) {
            if (deltaY > 0) {
                if (pageIndex != 0) {
                    showPage(pageIndex - 1);
                }
            } else {
                if (viewedPages != null && viewedPages[pageIndex]) {
                    showPage(pageIndex + 1);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Renders the page into a new bitmap and shows it, or calls navigateTo with the saved
     * arguments when index is past the end.
     */
    private void showPage(int index) {
        if (index < pageCount) {
            pageIndex = index;
            if (null != renderedPage) {
                renderedPage.close();
            }
            renderedPage = pdfRenderer.openPage(pageIndex);
            // The bitmap takes the page size reported by the renderer, and passing no clip or
            // transform to render fills it with the whole page.
            Bitmap bitmap = Bitmap.createBitmap(renderedPage.getWidth(), renderedPage.getHeight(), Bitmap.Config.ARGB_8888);

            renderedPage.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);

            pageImage.setImageBitmap(bitmap);

            // A timer still pending for an earlier page is dropped first, so only a page shown for
            // the full displayDelay ms is marked.
            handler.removeCallbacksAndMessages(PdfReaderFragment.this);
            // Tagged with this fragment as token, which lets the removal above find it. pageIndex
            // is read when the timer fires and still names this page, since any newer showPage
            // call would have removed the timer.
            handler.postAtTime(new Runnable() {
                @Override
                public void run() {
                    // Saving the index on every viewed page lets a reopened reader resume on the
                    // last page it marked.
                    viewedPages[pageIndex] = true;
                    savePageToDisplay(context, pageIndex);
                    // Finishing the last page sets the next date six days out, rewinds to page 0
                    // and moves to the next document, e.g. index 2 becomes 3 and index 4 becomes
                    // 5, which getPdfToDisplay reads as 0.
                    if (pageIndex == (pageCount - 1)) {
                        saveNextDate(context);
                        savePageToDisplay(context, 0);
                        savePdfToDisplay(context, getPdfToDisplay(context) + 1);
                        Toast.makeText(context, R.string.pdf_press_back, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, R.string.pdf_move_to_next_page, Toast.LENGTH_SHORT).show();
                    }
                }
            }, PdfReaderFragment.this, SystemClock.uptimeMillis() + displayDelay);
        } else {
            MainActivity.getInstance2().navigateTo(1, savedState);
        }
    }

    /**
     * Stores today plus six calendar days as a yyyy/MM/dd string under NEXT_DATE_TO_DISPLAY;
     * Calendar.add rolls over month and year ends, and commit writes before returning.
     */
    private static void saveNextDate(Context context) {
        SharedPreferences.Editor sessionEditor = getPrefs(context).edit();
        Date nextDate = new Date();
        Calendar c = Calendar.getInstance();
        c.setTime(nextDate);
        c.add(Calendar.DATE, 6);
        nextDate = c.getTime();
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
        String nextDateStr = format.format(nextDate);
        sessionEditor.putString("NEXT_DATE_TO_DISPLAY", nextDateStr);
        sessionEditor.commit();
    }

    private static void savePdfToDisplay(Context context, int currentPdfIndex) {
        SharedPreferences.Editor sessionEditor = getPrefs(context).edit();
        sessionEditor.putInt("PDF_TO_DISPLAY", currentPdfIndex);
        sessionEditor.commit();
    }

    private static void savePageToDisplay(Context context, int currentPageIndex) {
        SharedPreferences.Editor sessionEditor = getPrefs(context).edit();
        sessionEditor.putInt("PAGE_TO_DISPLAY", currentPageIndex);
        sessionEditor.commit();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Keeps the arguments so navigateTo can receive them back when the reader exits.
        savedState = getArguments();
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A null token removes every pending callback, so no viewed timer runs against a closed
        // renderer or a destroyed view.
        handler.removeCallbacksAndMessages(null);
        // The open page is closed before the renderer that produced it, and both fields are nulled
        // so they are not closed twice.
        if (renderedPage != null) {
            renderedPage.close();
            renderedPage = null;
        }
        if (pdfRenderer != null) {
            pdfRenderer.close();
            pdfRenderer = null;
        }
    }

    /**
     * Created in initViews on that thread's looper, so messages are handled there. Code 1
     * downloads the audio file by name, code 2 reruns loadPdf, and code 3 restarts at page 0 or,
     * when the PDF is still missing, shows a notice and leaves the reader; other codes do nothing.
     */
    public class ReaderHandler extends Handler {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            switch (message.what) {
                case 1:
                    String audioUrl = ServerAddress.of("https://api.example/getVideo?videoName=") + audioFile.getName();
                    new DownloadTask(context).startDownload(audioUrl);
                    break;
                case 2:
                    loadPdf();
                    break;
                case 3:
                    if (pdfFile.exists()) {
                        showPage(0);
                    } else {
                        Toast.makeText(context, R.string.file_unavailable, Toast.LENGTH_SHORT).show();
                        MainActivity.getInstance2().navigateTo(1, savedState);
                    }
                    break;

            }
        }
    }

}
