/*
 * Runs one upload pass over the help tickets in the encrypted database. onStartCommand resolves
 * the upload address and calls syncTickets, which opens the database and loads all tickets;
 * TicketUploadTask turns them into a JSON array off the main thread and then queues a POST on a
 * fresh Volley queue. Results land in UploadSuccessListener or UploadErrorListener, and each
 * ending path closes dbHelper and calls stopSelf. The fields ticketsJson, sentTickets and dbHelper
 * carry the batch across these steps, so the request body and the deleted rows come from the same
 * pass.
 */
package org.daldanex.ncd.base.services;

import app.network.ServerAddress;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import net.sqlcipher.database.SQLiteDatabase;

import org.daldanex.ncd.common.ormlite.DatabaseHelper;
import org.daldanex.ncd.common.ormlite.help_tickets;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppHelper;
import app.util.SessionUtils;

/**
 * Uploads every help_tickets row as one JSON array and deletes the sent rows once the server answers
 * OK. It stops itself when there is nothing to send or once the upload attempts have ended.
 */
public class InternetService extends Service {

    /**
     * Set in onPostExecute and read by both request bodies when Volley sends them, so the
     * certificate retry resends the same array.
     */
    JSONArray ticketsJson;
    Context appContext;
    String host;
    /**
     * Empty until onStartCommand fills it; onStartCommand skips syncing while it is empty.
     */
    String ticketUrl = "";
    List<help_tickets> pendingTickets;
    DatabaseHelper dbHelper;
    RuntimeExceptionDao<help_tickets, Integer> helpTicketsDao;
    /**
     * Holds only tickets that serialized, in array order; the success listener deletes exactly
     * this list, so a skipped ticket stays in the table for a later run.
     */
    List<help_tickets> sentTickets = new ArrayList<>();
    /**
     * Both queues are kept so onDestroy can stop them.
     */
    RequestQueue uploadQueue;
    RequestQueue retryQueue;

    public InternetService() {
    }

    /**
     * Returns null when there is nothing to send, after closing the database and stopping the
     * service; otherwise a POST whose body is the array text in the platform default charset.
     * Unlike JsonTicketRequest it sets no Content-type header of its own.
     */
    private StringRequest buildRequest(JSONArray ticketsJson) {
        StringRequest requestQueue = null;
        if (ticketsJson != null && ticketsJson.length() > 0) {
            // method 1 is POST
            requestQueue = new StringRequest(1, ticketUrl, new UploadSuccessListener(), new UploadErrorListener()) {
                @Override
                public byte[] getBody() {
                    return ticketsJson.toString().getBytes();
                }
            };
        } else {
            if (dbHelper != null) {
                dbHelper.close();
            }
            stopSelf();
        }
        return requestQueue;
    }

    private class UploadSuccessListener implements Response.Listener<String> {

        @Override
        public void onResponse(String response) {
            try {
                // A reply that is not JSON throws here and falls through to the close-and-stop
                // path below.
                JSONObject jObject = new JSONObject(response);
                // Only a JSON reply with status OK, in any case, deletes the sent rows. Any other reply
                // leaves the tickets for a later run.
                if (response != null && jObject.has("status")) {
                    String status = jObject.optString("status");
                    if (status != null && status.equalsIgnoreCase("OK")) {
                        try {
                            // Deletes only the rows that were serialized into the uploaded array.
                            dbHelper.getHelpTicketsTableRuntimeExceptionDao().delete(sentTickets);
                            if (dbHelper != null) {
                                dbHelper.close();
                            }
                            stopSelf();

                        } catch (RuntimeException e) {
                            e.getMessage();
                            throw new RuntimeException(e);
                        }
                        return;
                    }

                }
            } catch (JSONException je) {
                je.getMessage();
            }
            // Any reply other than an OK status ends the run without deleting rows.
            if (dbHelper != null) {
                dbHelper.close();
            }
            stopSelf();

        }
    }

    private class UploadErrorListener implements Response.ErrorListener {


        @Override
        public void onErrorResponse(VolleyError volleyError) {

            // The retry decision looks only at the text of the error's cause; an error without a
            // cause ends the run.
            if (volleyError != null) {
                if (volleyError.getCause() != null) {
                    String exception = volleyError.getCause().toString();
                    new StringBuilder().append("First Attempt ").append(exception);
                    // retry once on a separate request queue when the certificate could not be verified
                    if (exception.contains("No peer certificate") || exception.contains("SSLPeerUnverifiedException") || exception.contains("SSLHandshakeException")) {
                        // The new queue uses TrustingHurlStack and is stored so onDestroy can stop
                        // it. The retry reuses UploadSuccessListener, so an OK reply deletes the
                        // same sentTickets; a second failure only closes the database and stops,
                        // with no third attempt.
                        RequestQueue trustAllRequestQueue = Volley.newRequestQueue(appContext, new TrustingHurlStack());
                        retryQueue = trustAllRequestQueue;
                        enqueueTicketRequest(new JsonTicketRequest(1, ticketUrl, new UploadSuccessListener(), new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError volleyError) {
                                if (volleyError != null && volleyError.getCause() != null) {
                                    String exception = volleyError.getCause().toString();
                                    new StringBuilder().append("Second Attempt ").append(exception);
                                }
                                if (dbHelper != null) {
                                    dbHelper.close();
                                }
                                stopSelf();
                            }
                        }), trustAllRequestQueue);
                        return;
                    }
                }
            }
            if (dbHelper != null) {
                dbHelper.close();
            }
            stopSelf();
        }


    }

    /**
     * doInBackground runs on a worker thread and onPostExecute on the main thread, so the request
     * is queued from the main thread.
     */
    private class TicketUploadTask extends AsyncTask<Void, Void, JSONArray> {

        private TicketUploadTask() {

        }

        @Override
        protected JSONArray doInBackground(Void... voids) {

            // This local array shadows the field of the same name; the field is assigned only in
            // onPostExecute.
            JSONArray ticketsJson = new JSONArray();

            try {

                if (pendingTickets != null && pendingTickets.size() > 0) {

                    // responseIndex advances only for tickets that serialized, so the array has no
                    // gaps: with tickets A, B and C where B fails, A lands at 0 and C at 1, and
                    // sentTickets holds A and C.
                    int responseIndex = 0;
                    sentTickets = new ArrayList<>();

                    for (help_tickets ticket : pendingTickets) {

                        try {
                            JSONObject responseJson = new JSONObject();
                            responseJson.put("id", ticket.getId());
                            responseJson.put("subcenter_id", ticket.getSubcenter_id().getId());
                            responseJson.put("created_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.s").format(ticket.getCreated_time()));
                            // The stored message text is parsed so it is sent as a nested object;
                            // text that is not valid JSON throws and that ticket is skipped.
                            responseJson.put("message", new JSONObject(ticket.getMessage()));
                            ticketsJson.put(responseIndex, responseJson);
                            responseIndex++;
                            sentTickets.add(ticket);
                        } catch (Exception e) {
                            e.getMessage();
                        }

                    }
                } else {
                    // The empty array is still returned, and buildRequest then closes the database
                    // and calls stopSelf again.
                    stopSelf();
                }

            } catch (Exception e) {
                e.getMessage();
            }

            return ticketsJson;
        }

        @Override
        protected void onPostExecute(JSONArray jsonArray) {
            super.onPostExecute(jsonArray);
            ticketsJson = jsonArray;
            RequestQueue requestQueue = Volley.newRequestQueue(appContext);
            uploadQueue = requestQueue;
            StringRequest uploadTask = buildRequest(ticketsJson);
            // With no request the queue is stopped, and the null request then fails inside
            // enqueueRequest, whose catch drops the exception.
            if (uploadTask == null) {
                requestQueue.stop();
            }
            enqueueRequest(uploadTask, requestQueue);
        }
    }

    /**
     * loadLibs runs before the SQLCipher database is opened. The query runs on the calling thread;
     * only the JSON building moves to the background task.
     */
    private void syncTickets(Context context) {
        SQLiteDatabase.loadLibs(context);
        dbHelper = new DatabaseHelper(context);
        dbHelper.getWritableDatabase(SessionUtils.getDbPassword());
        helpTicketsDao = dbHelper.getHelpTicketsTableRuntimeExceptionDao();
        pendingTickets = helpTicketsDao.queryForAll();
        new TicketUploadTask().execute();
    }

    /**
     * Retry request: the same body as the first attempt, read from the ticketsJson field at send
     * time, plus an explicit JSON Content-type header.
     */
    private class JsonTicketRequest extends StringRequest {

        public JsonTicketRequest(int method, String url, Response.Listener<String> listener, Response.ErrorListener errorListener) {
            super(method, url, listener, errorListener);
        }

        @Override
        public Map<String, String> getHeaders() {
            HashMap<String, String> headers = new HashMap<>();
            headers.put("Content-type", "application/json");
            return headers;
        }

        @Override
        public byte[] getBody() {
            return ticketsJson.toString().getBytes();
        }
    }

    /**
     * Clearing the cache and disabling caching make each add go to the network rather than to a
     * stored response; enqueueRequest below does the same for the first request.
     */
    private void enqueueTicketRequest(JsonTicketRequest uploadTask, RequestQueue requestQueue) {
        try {
            requestQueue.getCache().clear();
            uploadTask.setShouldCache(false);
            requestQueue.add(uploadTask);
        } catch (Exception e) {
            e.getMessage();
        }
    }

    private void enqueueRequest(StringRequest uploadTask, RequestQueue requestQueue) {
        try {
            requestQueue.getCache().clear();
            uploadTask.setShouldCache(false);
            requestQueue.add(uploadTask);

        } catch (Exception e) {
            e.getMessage();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        appContext = getApplicationContext();
        ticketUrl = ServerAddress.of("https://api.example/help/ticket/save");
        host = ("https://api.example".split("//"))[1];

        if (ticketUrl != null && !ticketUrl.isEmpty()) {
            syncTickets(appContext);
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Stopping both queues halts their dispatchers, so requests still queued are not sent once
        // the service is destroyed.
        if (uploadQueue != null) {
            uploadQueue.stop();
        }
        if (retryQueue != null) {
            retryQueue.stop();
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * Used only by the certificate retry. It casts each connection to HttpsURLConnection, so it
     * expects https addresses, and installs a hostname verifier that accepts a host only when the
     * name equals host exactly and the platform default verifier also accepts the session.
     */
    private class TrustingHurlStack extends HurlStack {

        @Override
        protected HttpURLConnection createConnection(URL url) throws IOException {
            HttpsURLConnection httpConnection = (HttpsURLConnection) super.createConnection(url);
            try {
                httpConnection.setHostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        return new String(hostname).compareTo(host) == 0
                                && HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                    }
                });
            } catch (Exception e) {
                e.getMessage();
            }
            return httpConnection;
        }

    }

}
