/*
 * Turns each incoming Firebase message into a stored fcm_messages row and a system notification.
 * onMessageReceived downloads the notification's image when one is given, then showNotification
 * saves id, title, body, received time and image bytes through the DAO and posts a notification
 * that opens MainActivity. Title and body come from the data payload, not from the notification
 * payload. A token refresh stores the new token and clears the registration flag.
 */
package org.daldanex.ncd.base.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Date;
import java.util.Map;

import app.log.ResponseError;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.staging.R;
import org.daldanex.ncd.common.ormlite.fcm_messages;

import app.util.SessionUtils;

public class FCMService extends FirebaseMessagingService {

    private int notificationCount = 0;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Bitmap attached_image = null;
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        // String.valueOf turns a null image Uri into the text "null", which is why that value is
        // rejected along with the empty string.
        String imagUrlString = notification == null ? "" : String.valueOf(notification.getImageUrl());
        if (!imagUrlString.isEmpty() && !imagUrlString.equals("null")) {
            InputStream in;
            try {

                URL url = new URL(imagUrlString);
                in = url.openConnection().getInputStream();
                // decodeStream yields null for data it cannot decode, and an IOException also
                // leaves the image null; either way the notification is still shown, without a
                // picture.
                attached_image = BitmapFactory.decodeStream(in);
                in.close();

            } catch (IOException e) {
                new ResponseError("IOException url inputstream", e);
            }
        }
        showNotification(remoteMessage.getMessageId(), remoteMessage.getData(), attached_image);
    }

    private void showNotification(String message_id, Map<String, String> messageData, Bitmap attached_image) {
        RuntimeExceptionDao<fcm_messages, Integer> fcm_daoRuntime = MainActivity.getInstance2().getDatabaseHelper().getFCMMessagesRuntimeDao();

        fcm_messages message = new fcm_messages();
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("IS_LAUNCH_FROM_NOTIFICATION", true);
        if (attached_image != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // PNG ignores the quality argument, so the stored bytes are a lossless copy of the
            // downloaded image.
            attached_image.compress(Bitmap.CompressFormat.PNG, 100, baos);
            message.setAttached_image(baos.toByteArray());
        }
        int flags = 0;

        // From Android 12 a PendingIntent must declare its mutability, so newer versions use
        // FLAG_IMMUTABLE and older ones FLAG_ONE_SHOT.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags = PendingIntent.FLAG_IMMUTABLE;
        } else {
            flags = PendingIntent.FLAG_ONE_SHOT;
        }


        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                intent, flags);

        String channelId = "channel-01";
        Uri alarmSound = RingtoneManager
                .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        message.setId(message_id);
        message.setTitle(messageData.get("title"));
        message.setBody(messageData.get("body"));
        message.setReceived_time(new Date());

        // createOrUpdate inserts the row, or updates the existing row with the same id.
        fcm_daoRuntime.createOrUpdate(message);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, channelId).setContentTitle(messageData.get("title")).setContentText(messageData.get("body")).setDefaults(2).setAutoCancel(true).setSound(alarmSound).setContentIntent(pendingIntent);
        if (attached_image != null) {
            mBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(attached_image));
        }
        mBuilder.setSmallIcon(R.drawable.ic_fcm_message);
        mBuilder.setColor(getResources().getColor(R.color.white));
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Creating a channel that already exists adds nothing new, so repeating it for each
        // message keeps a single channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(channelId, "FCM", NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        // A random id gives each notification its own slot, so a new message does not replace an
        // earlier one unless the ids collide.
        notificationManager.notify((int) (Math.random() * Integer.MAX_VALUE), mBuilder.build());

    }

    @Override
    public void onNewToken(String token) {
        //Save FCM Token and Set Registration Status only
        SessionUtils.putStringPreference("fcm_token", token);
        // Clears the registration flag whenever the token changes, leaving the new token marked as
        // not yet registered.
        SessionUtils.putBooleanPreference("fcm_registration", false);
    }
}
