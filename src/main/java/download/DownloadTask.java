/*
 * Downloads one file from a URL into the app's download directory on a background thread while a
 * progress dialog is shown, then hands the saved file to FileCrypter for encryption. The file name
 * is the part of the URL after its first '='. On the UI thread, onPostExecute either sends a code
 * to a PdfReaderFragment handler, when started through startDownload, or shows a toast and opens
 * the file by its type. Losing the network cancels the task, which routes completion to
 * onCancelled instead.
 */
package download;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Message;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import java.net.HttpURLConnection;
import javax.net.ssl.HttpsURLConnection;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.PdfReaderFragment;
import org.daldanex.ncd.anm.staging.R;

import app.util.AppHelper;
import app.util.FileCrypter;
import app.util.StorageDirsKt;

/**
 * Takes a URL string and reports percent progress. The result is null on success or error text
 * otherwise, and onPostExecute decides what to show from this result and downloadPath.
 */
public class DownloadTask extends AsyncTask<String, Integer, String> {
    private Context context;
    private ProgressDialog progressDialog;
    File outputFile;
    /**
     * True only when started through startDownload; it picks the handler-message path in
     * onPostExecute and is cleared after an mp3 or failure message.
     */
    private boolean messageMode = false;

    /**
     * Set only once the output path is built; stays null when the download fails before that,
     * which onPostExecute treats as failure.
     */
    private String downloadPath = null;

    public DownloadTask(Context context) {
        this.context = context;
    }

    @Override
    protected String doInBackground(String... param) {

        OutputStream output = null;
        InputStream input = null;
        HttpURLConnection connection = null;

        String[] s = null;

        try {
            URL url = new URL(param[0]);
            // Example: a URL ending in ?name=a.pdf splits into two parts, so the file is saved as
            // a.pdf; with no '=' there is no second part, building the path below throws, and the
            // catch turns that into the result text.
            s = param[0].split("=");
            connection = (HttpURLConnection) url.openConnection();
            try {
                connection.connect();
            } catch (Exception e) {
                // on certificate errors, stop and report the failure
                if (e.toString().contains("Trust anchor")
                        || e.toString().contains("SSLHandshakeException")
                        || e.toString().contains("SSL")) {
                    MainActivity.getInstance2().flag = true;
                    connection.disconnect();
                    throw e;

                }
            }
            // Any status other than 200 returns the status code and message as the result; the
            // finally block still runs.
            if (connection != null && connection.getResponseCode() != HttpsURLConnection.HTTP_OK)
                return "Server returned HTTP " + connection.getResponseCode()
                        + " " + connection.getResponseMessage();
            // -1 when the server sends no length, in which case no progress is published.
            int fileLength = connection.getContentLength();

            input = connection.getInputStream();

            byte[] data = new byte[4096];
            long total = 0;
            int count;

            downloadPath = StorageDirsKt.getDownloadDir(context) + File.separator + s[1];
            output = new FileOutputStream(downloadPath);

            while ((count = input.read(data)) != -1) {
                if (!AppHelper.isNetworkAvailable(context)) {
                    // Cancelling here and leaving the loop makes AsyncTask call onCancelled rather
                    // than onPostExecute.
                    cancel(true);
                    input.close();
                    break;
                }
                if (isCancelled()) {
                    input.close();
                    break;
                }
                total += count;
                // a reply of 19 bytes in all is taken as the server's "not available" reply
                if (count == 19 && total == 19 && fileLength <= 19) {
                    File temp = new File(StorageDirsKt.getDownloadDir(context) + File.separator + s[1]);
                    if (temp.exists()) {
                        temp.delete();
                    }
                    return MainActivity.getInstance2().getResources().getString(R.string.video_unavailable);
                }
                if (fileLength > 0)
                    publishProgress((int) (total * 100 / fileLength));
                output.write(data, 0, count);
            }
        } catch (Exception e) {
            // The exception's text becomes the result, so onPostExecute takes the failure path.
            return e.toString();
        } finally {
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            } catch (IOException ignored) {
            }

            if (connection != null)
                connection.disconnect();
            // Runs on every exit once the URL has yielded a name, including error returns, and
            // passes the directory and file name to FileCrypter.
            if (s != null && s.length > 1)
                FileCrypter.INSTANCE.encryptFile(StorageDirsKt.getDownloadDir(context).getPath(), s[1]);
        }
        return null;
    }

    public void startDownload(String url) {
        messageMode = true;

        // execute runs doInBackground with this URL as param[0]; an AsyncTask instance can only be
        // executed once.
        this.execute(url);
    }

    @Override
    protected void onPostExecute(String result) {
        progressDialog.cancel();
        MainActivity.getInstance2().getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        PdfReaderFragment pdfReaderFragment = new PdfReaderFragment();
        // Success needs a null result and a path; the file type is then chosen by substring
        // matching on the whole path, pdf first.
        if (result == null && downloadPath != null && !downloadPath.isEmpty()) {
            outputFile = new File(downloadPath);

            if (messageMode) {
                Message msg = new Message();
                if (downloadPath.contains("pdf")) {

                    // With a pdf, messageMode stays true; a path matching neither pdf nor mp3
                    // sends a message with what left at 0.
                    msg.what = 1;

                } else if (downloadPath.contains("mp3")) {

                    msg.what = 2;
                    messageMode = false;
                }
                // The message goes to the handler field of a newly created PdfReaderFragment.
                pdfReaderFragment.handler.sendMessage(msg);
            } else {
                if (outputFile.exists()) {
                    Toast.makeText(context, context.getString(R.string.downloaded), Toast.LENGTH_SHORT).show();
                    if (downloadPath.contains("pdf")) {
                        MainActivity.getInstance2().openPdf(outputFile);
                    } else if (downloadPath.contains("mp4")) {
                        MainActivity.getInstance2().playVideo(outputFile);
                    } else if (downloadPath.contains("mp3")) {
                        MainActivity.getInstance2().playAudio(outputFile);
                    }
                } else {
                    Toast.makeText(context, context.getString(R.string.file_unavailable), Toast.LENGTH_SHORT).show();
                }
            }

        } else {
            if (messageMode) {
                Message msg = new Message();
                // 3 reports failure on the message path.
                msg.what = 3;
                messageMode = false;
                pdfReaderFragment.handler.sendMessage(msg);
            } else {
                Toast.makeText(context, context.getString(R.string.file_unavailable), Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        // The dialog switches from indeterminate to a 0 to 100 bar on the first update.
        progressDialog.setIndeterminate(false);
        progressDialog.setMax(100);
        progressDialog.setProgress(progress[0]);

    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        progressDialog.cancel();
        MainActivity.getInstance2().getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Created here on the UI thread before the background work; onProgressUpdate,
        // onPostExecute and onCancelled all use it.
        progressDialog = new ProgressDialog(context);
        progressDialog
                .setMessage(context.getString(R.string.downloading));
        // The dialog cannot be dismissed by the user; only onPostExecute or onCancelled cancels it.
        progressDialog.setCancelable(false);
        progressDialog.show();

    }
}
