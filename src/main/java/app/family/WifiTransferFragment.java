/*
 * Sends the local individual table to a nearby device over Wi-Fi Direct and shows any bytes
 * received back. A WifiDirectReceiver, registered in onResume and dropped in onPause, feeds the
 * peer list and connection callbacks. The group owner runs ServerThread and the other side
 * ClientThread, both on port 12345 and both ending in a ConnectedThread that reads the socket.
 * Tapping send requests a connection; on success the data goes out at once if a ConnectedThread
 * exists, or else when ConnectedThread starts, via sendOnConnect. onDestroy removes the group,
 * closes the channel and sockets and deletes the cache directory.
 */
package app.family;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.wifi.WifiManager;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.staging.R;
import org.daldanex.ncd.common.ormlite.DatabaseHelper;

import app.log.ResponseError;
import app.sync3.SyncManager;
import app.util.SessionUtils;

import wifi.WifiDirectReceiver;

public class WifiTransferFragment extends Fragment {
    WifiDirectReceiver wifiReceiver;
    WifiP2pManager p2pManager;
    WifiP2pManager.Channel p2pChannel;
    WifiManager wifiManager;

    /**
     * Keyed by device name, so two peers with the same name collapse to the last one seen.
     */
    HashMap<String,WifiP2pDevice> devicesByName;
    /**
     * Set by tapping a list entry; on the client side it is replaced by a device holding only the
     * group owner's address.
     */
    WifiP2pDevice selectedDevice;

    TextView messageView;
    Button sendButton,refreshButton;
    ListView peerListView;

    /**
     * Socket returned by the server's accept; clientSocket is the one opened by ClientThread.
     * closeSockets closes whichever are set.
     */
    Socket wifiSocket;
    Socket clientSocket;
    ServerSocket serverSocket;

    /**
     * Assigned from ServerThread or ClientThread and read by SendDataTask and connectToPeer.
     */
    ConnectedThread connectedThread;
    // Set when send is tapped before a connection exists; the connection then sends.
    volatile boolean sendOnConnect;

    /**
     * Both the server bind and the client connect use this port.
     */
    final int port = 12345;

    Context appContext;
    public WifiTransferFragment() {
        // Required empty public constructor
    }

    public WifiP2pManager.PeerListListener peerListListener = peers->onPeersAvailable(peers);

    WifiP2pManager.ConnectionInfoListener connectionInfoListener = info -> onConnectionInfoAvailable(info);

    private void onRefreshClicked(View view){
        unregisterWifiReceiver(); // the receiver onResume registered: one at a time, so onPause drops it
        registerWifiReceiver();
        messageView.setText("");
    }

    /**
     * The adapter items are device name strings, used as keys into devicesByName.
     */
    private void onPeerClicked(AdapterView parent, View view, int position, long Id){
        selectedDevice = devicesByName.get(parent.getAdapter().getItem(position));
        Toast.makeText(appContext,selectedDevice.deviceName,Toast.LENGTH_SHORT).show();
    }

    /**
     * The list is rebuilt only for a non-empty peer set; an empty result leaves the previous list
     * and map in place.
     */
    private void onPeersAvailable(WifiP2pDeviceList WifiP2pDeviceList){

        Collection<WifiP2pDevice> deviceList =  WifiP2pDeviceList.getDeviceList();

        if(deviceList != null && deviceList.size() > 0){
            Iterator<WifiP2pDevice> devices = deviceList.iterator();
            WifiP2pDevice p2pDevice;
            ArrayList<String> deviceArray = new ArrayList<String>();

            devicesByName.clear();
            while(devices.hasNext()){
                p2pDevice = devices.next();
                deviceArray.add(p2pDevice.deviceName);
                devicesByName.put(p2pDevice.deviceName,p2pDevice);
            }

            ArrayAdapter<String> listAdapter = new ArrayAdapter<String>(appContext,android.R.layout.simple_list_item_1,deviceArray);
            listAdapter.notifyDataSetChanged();
            peerListView.setAdapter(listAdapter);
        }
    }


    private void onConnectionInfoAvailable(WifiP2pInfo wifiP2pInfo){
        InetAddress groupOwnerAddress = wifiP2pInfo.groupOwnerAddress;

        // The group owner listens for the peer; the other side connects to the owner's address.
        if(wifiP2pInfo.groupFormed && wifiP2pInfo.isGroupOwner){
            new ServerThread().start();
        }else if(wifiP2pInfo.groupFormed){
            selectedDevice = new WifiP2pDevice();
            selectedDevice.deviceAddress = groupOwnerAddress.getHostAddress();
            try {
                // Pauses one second on the callback thread before the client connect; on interrupt
                // the thread's interrupt flag is set again.
                Thread.sleep(1000);
            } catch (InterruptedException ignored) {
                if (!Thread.currentThread().isInterrupted()) {
                    Thread.currentThread().interrupt();
                }
            }

            new ClientThread(groupOwnerAddress).start();
        }
    }

    /**
     * Returns without starting discovery when fine location permission is not granted.
     */
    private void discoverPeers(){

        if (ContextCompat.checkSelfPermission(MainActivity.getInstance2(),
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED){
            return;
        }

        p2pManager.discoverPeers(p2pChannel, new WifiP2pManager.ActionListener() {
            @Override
            public void onSuccess() {

            }
            @Override
            public void onFailure(int i) {
                new StringBuilder().append("discoverPeers onFailure ").append(i);
            }
        });

    }

    /**
     * A new receiver is created on each call and unregisterWifiReceiver removes the one held last,
     * so calls must alternate.
     */
    private void registerWifiReceiver(){
        wifiReceiver = new WifiDirectReceiver(p2pManager,p2pChannel,peerListListener,connectionInfoListener);
        IntentFilter wifiFilter = new IntentFilter();

        wifiFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
        wifiFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
        wifiFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
        wifiFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);

        getActivity().registerReceiver(wifiReceiver,wifiFilter);
    }

    private void unregisterWifiReceiver(){
        getActivity().unregisterReceiver(wifiReceiver);
    }

    /**
     * Group and channel are released first, then each socket is closed; a failed close is reported
     * through ResponseError and the remaining closes still run.
     */
    private void closeSockets(){

        if(p2pManager != null && p2pChannel != null){
            p2pManager.removeGroup(p2pChannel, null);
        }

        if(p2pChannel != null){
            p2pChannel.close();
        }

        if(devicesByName != null){
            devicesByName.clear();
        }

        if(wifiSocket != null){
            try {
                wifiSocket.close();
            } catch (IOException e) {
                new ResponseError("IOException WiFi socket close",e);
            }
        }

        if(serverSocket != null){
            try {
                serverSocket.close();
            } catch (IOException e) {
                new ResponseError("IOException Server socket close",e);
            }
        }

        if(clientSocket != null){
            try {
                clientSocket.close();
            } catch (IOException e) {
                new ResponseError("IOException Client socket close",e);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_wi_fi_transfer, container, false);

        setupViews(view);

        return view;
    }

    @Override
    public void onDestroy() {
        clearCache(appContext);
        closeSockets();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        unregisterWifiReceiver();
        super.onPause();
    }

    @Override
    public void onResume() {
        registerWifiReceiver();
        discoverPeers();
        super.onResume();
    }

    public void clearCache(Context context) {
        File directory = context.getCacheDir();
        deleteRecursive(directory);
    }

    /**
     * Depth-first: children are deleted before their directory, and the first failure stops the
     * walk and returns false. The start directory itself is deleted too, so clearCache removes the
     * cache directory as well as its contents.
     */
    public boolean deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory != null && fileOrDirectory.isDirectory()) {
            for (String child : fileOrDirectory.list())
                if (!deleteRecursive(new File(fileOrDirectory, child)))
                    return false;

            return fileOrDirectory.delete();
        }

        if (fileOrDirectory != null && fileOrDirectory.isFile())
            return fileOrDirectory.delete();

        return false;
    }

    @SuppressLint("MissingPermission")
    private void connectToPeer(){
        WifiP2pConfig p2pConfig = new WifiP2pConfig();

        if(selectedDevice != null) {
            p2pConfig.deviceAddress = selectedDevice.deviceAddress;

            if (ContextCompat.checkSelfPermission(MainActivity.getInstance2(),
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED){
                return;
            }

            p2pManager.connect(p2pChannel, p2pConfig, new WifiP2pManager.ActionListener() {

                @Override
                public void onSuccess() {
                    if (connectedThread != null) {
                        new SendDataTask().execute();
                    } else {
                        sendOnConnect = true;
                    }
                }

                @Override
                public void onFailure(int reason) {

                }
            });
        }
    }

    private void onSendClicked(View view){
        connectToPeer();
    }

    /**
     * Messages with what 1 carry a private byte copy and its length in arg1. Each read chunk
     * replaces the whole text, so a large payload appears only as its last piece.
     */
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                byte[] readBuf = (byte[]) msg.obj;
                String someData = new String(readBuf, 0, msg.arg1);
                messageView.setText("Last Message Came at "+ new Date().toString()+ " with Size "+someData.length()+"\n" +someData);
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Opens the database with the session password, reads every row of the individual table and
     * turns the cursor into a JSON array string through SyncManager.
     */
    private String buildDataToSend(){
        String dataToSend;

        DatabaseHelper databaseHelper = new DatabaseHelper(appContext);
        databaseHelper.getWritableDatabase(SessionUtils.getDbPassword());

        Cursor cursor = databaseHelper.getdbInstance().rawQuery("select * from individual",null);

        SyncManager syncManager = new SyncManager(null,MainActivity.getInstance2());

        dataToSend = syncManager.cursorToJsonArrayRaw(cursor).toString();
        cursor.close();

        return dataToSend;
    }

    /**
     * Binds with address reuse on port 12345 and accepts a single connection, which it hands to a
     * ConnectedThread.
     */
    public class ServerThread extends  Thread{

        @Override
        public void run() {
            try {
                serverSocket = new ServerSocket();
                serverSocket.setReuseAddress(true);
                serverSocket.bind(new InetSocketAddress(port));
                wifiSocket = serverSocket.accept();
                connectedThread = new ConnectedThread(wifiSocket);
                connectedThread.start();

            } catch (IOException e) {
                new ResponseError("IOException Server socket", e);
            }

            super.run();
        }
    }

    public class ClientThread extends Thread{

        String hostAddress;

        public ClientThread(InetAddress hostAddress){
            this.hostAddress = hostAddress.getHostAddress();
            // The socket is created on the caller's thread and connected later in run with a
            // 10-second timeout.
            clientSocket = new Socket();
        }

        @Override
        public void run() {
            try {
                clientSocket.connect(new InetSocketAddress(hostAddress,port),10000);
                connectedThread = new ConnectedThread(clientSocket);
                connectedThread.start();
            } catch (IOException e) {
                new ResponseError("IOException Client socket connect",e);
            }
            super.run();
        }
    }

    public class ConnectedThread extends Thread{
        Socket socket;
        InputStream inputStream;
        OutputStream outputStream;

        /**
         * If fetching either stream fails, the error is reported and that stream field stays null.
         */
        public ConnectedThread(Socket socket){

            try {
                this.socket = socket;
                inputStream = socket.getInputStream();
                outputStream = socket.getOutputStream();

            } catch (IOException e) {
                new ResponseError("IOException InputStream", e);
            }
        }

        /**
         * Each call writes the raw bytes on its own new thread and returns at once.
         */
        public void sendBytes(final byte[] bytes){

            new Thread(){
                @Override
                public void run() {
                    try{
                        outputStream.write(bytes);
                    }catch (IOException e){
                        new ResponseError("IOException OutputStream", e);
                    }
                    super.run();
                }
            }.start();
        }

        @Override
        public void run() {

            int readLength = -1;
            // The deferred send runs once and is posted to the handler so the AsyncTask starts
            // from the main thread.
            if (sendOnConnect) {
                sendOnConnect = false;
                messageHandler.post(() -> new SendDataTask().execute());
            }
            //get data on same socket for response

            try{
                // Reads up to 3072 bytes at a time; Arrays.copyOf gives each message its own array
                // while this buffer is reused.
                byte[] inputData = new byte[3072];

                while (socket != null){
                    readLength = inputStream.read(inputData);

                    if(readLength < 0){
                        // the peer closed the connection
                        break;
                    }

                    if(readLength > 0){
                        messageHandler.obtainMessage(1,readLength,-1,Arrays.copyOf(inputData,readLength)).sendToTarget();
                    }
                }

            } catch (IOException e) {
                new ResponseError("IOException InputStream", e);
            }

            super.run();
        }
    }

    /**
     * A non-cancelable progress dialog stays up from onPreExecute to onPostExecute. Since
     * sendBytes only starts a writer thread, the dialog closes once the data is built, not when it
     * has been written.
     */
    private class SendDataTask extends AsyncTask<Void,Void,Void>{

        ProgressDialog progressDialog;

        @Override
        protected Void doInBackground(Void... voids) {
            String dataToSend;

            dataToSend = buildDataToSend();

            new StringBuilder().append("Size of dataToSend: ").append(dataToSend.length());

            connectedThread.sendBytes(dataToSend.getBytes());

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            if(progressDialog != null)
                progressDialog.cancel();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            progressDialog = new ProgressDialog(MainActivity.getInstance2());
            progressDialog.setCancelable(false);
            progressDialog.setTitle("Preparing and Sending....");
            progressDialog.show();
        }
    }

    /**
     * Must run before onResume, since registerWifiReceiver and discoverPeers use the manager and
     * channel set here; the channel's callbacks run on the main looper.
     */
    private void setupViews(View view){
        appContext = getActivity().getApplicationContext();
        p2pManager = (WifiP2pManager) appContext.getSystemService(Context.WIFI_P2P_SERVICE);
        wifiManager = (WifiManager)appContext.getSystemService(Context.WIFI_SERVICE);
        p2pChannel = p2pManager.initialize(appContext,appContext.getMainLooper(),null);

        devicesByName = new HashMap<>();

        messageView = view.findViewById(R.id.msg);
        sendButton = view.findViewById(R.id.send);
        refreshButton = view.findViewById(R.id.refresh);

        sendButton.setOnClickListener(v -> onSendClicked(v));
        refreshButton.setOnClickListener(v -> onRefreshClicked(v));

        peerListView = view.findViewById(R.id.list);
        peerListView.setOnItemClickListener(
                (parent, v, position, id) -> onPeerClicked(parent, v, position, id)
        );
    }

}
