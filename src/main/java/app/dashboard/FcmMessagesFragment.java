/*
 * Lists stored fcm_messages rows newest first in a RecyclerView and shows a fallback text view
 * when there are none. Tapping a row's attached image opens a zoomable dialog. onCreateView only
 * inflates and wires the list. The query runs in loadFcmMessages from onResume, so the list is
 * rebuilt with a fresh adapter each time the fragment returns to the foreground. FcmMessageAdapter
 * binds rows into FcmViewHolder, and an image tap goes through onImageClick to showPhotoDialog,
 * which decodes the stored bytes again.
 */
package app.dashboard;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.j256.ormlite.dao.RuntimeExceptionDao;

import java.io.ByteArrayOutputStream;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import app.log.ResponseError;

import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.staging.R;
import org.daldanex.ncd.common.ormlite.fcm_messages;
import org.daldanex.ncd.common.utils.TouchImageView;

public class FcmMessagesFragment extends Fragment {
    View rootView;
    RecyclerView recyclerView;
    TextView emptyView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // loadFcmMessages depends on these fields being set, and the lifecycle ensures that
        // because onCreateView runs before onResume.
        rootView = inflater.inflate(R.layout.fcm_messages, container, false);
        recyclerView = (RecyclerView) rootView.findViewById(R.id.fcm_messages_recycle_view);
        emptyView = (TextView) rootView.findViewById(R.id.no_notification_title);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        loadFcmMessages();
    }

    private void loadFcmMessages() {
        RuntimeExceptionDao<fcm_messages, Integer> fcmDao = MainActivity.getInstance2().getDatabaseHelper().getFCMMessagesRuntimeDao();

        List<fcm_messages> fcmMessages;
        try {
            // orderBy with false sorts received_time descending, so the newest message is at
            // position 0. When the column holds the yyyy-MM-dd HH:mm:ss text the binder parses,
            // text order matches time order, because every field is fixed width and the most
            // significant field comes first.
            fcmMessages = fcmDao.queryBuilder().orderBy("received_time", false).query();
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }

        // A new adapter is installed on every load rather than updating the old list. On an empty
        // result the adapter is removed, so rows from an earlier load do not stay visible under
        // the empty-state text.
        if (fcmMessages.size() > 0) {
            emptyView.setVisibility(View.GONE);
            FcmMessageAdapter adapter = new FcmMessageAdapter(fcmMessages);
            recyclerView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        } else {
            recyclerView.setAdapter(null);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    private class FcmMessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Held as given; the adapter reads it by position and reports its size as the item count.
         */
        private List<fcm_messages> items;

        public FcmMessageAdapter(List<fcm_messages> items) {
            super();
            this.items = items;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fcm_message_row, parent, false);
            return new FcmViewHolder(v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final FcmViewHolder fcmViewHolder = (FcmViewHolder) holder;
            final fcm_messages fcmMessage = items.get(position);

            if (fcmMessage != null) {
                // A null or zero-length image hides the view with INVISIBLE, which keeps its
                // layout space, so rows with and without images keep the same layout.
                if (fcmMessage.getAttached_image() != null && fcmMessage.getAttached_image().length > 0) {

                    Bitmap bitmap;
                    bitmap = BitmapFactory.decodeByteArray(fcmMessage.getAttached_image(), 0, fcmMessage.getAttached_image().length);


                    ByteArrayOutputStream bos = new ByteArrayOutputStream();
                    // decodeByteArray returns null for bytes it cannot decode. In that case the
                    // image view is hidden, as for a message without an image.
                    if (bitmap != null) {

                        // The decoded image is re-encoded as JPEG at quality 100 and decoded once
                        // more, and the row shows that second bitmap. Any transparency in the
                        // source is lost in the JPEG step.
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                        byte[] byteFormat = bos.toByteArray();
                        bitmap = BitmapFactory.decodeByteArray(byteFormat, 0, byteFormat.length);
                        fcmViewHolder.image.setImageBitmap(bitmap);
                        fcmViewHolder.image.setVisibility(View.VISIBLE);

                    } else {
                        fcmViewHolder.image.setVisibility(View.INVISIBLE);
                    }
                } else {
                    fcmViewHolder.image.setVisibility(View.INVISIBLE);
                }
                fcmViewHolder.title.setText(fcmMessage.getTitle());
                fcmViewHolder.body.setText(fcmMessage.getBody());

                // Both formats use the default time zone, so the clock time is not shifted; only
                // the layout changes, e.g. a stored time of 14:05:00 shows as 02:05 with the
                // locale's PM marker, day first.
                SimpleDateFormat parser = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                SimpleDateFormat formatter = new SimpleDateFormat("dd-MM-yyyy hh:mm a");
                Date receivedDate = null;
                try {
                    receivedDate = parser.parse(fcmMessage.getReceived_time());
                    fcmViewHolder.receivedTime.setText(formatter.format(receivedDate));
                } catch (ParseException e) {
                    // On a parse failure the raw stored string is shown unchanged and a
                    // ResponseError is built with the exception, so the row still binds.
                    fcmViewHolder.receivedTime.setText(fcmMessage.getReceived_time());
                    new ResponseError("Date Parse Exception FCM Received Date", e);
                }

                // The listener is attached on every bind because rows are recycled. onImageClick
                // rechecks the bytes, so a tap opens the dialog only when the message has an
                // image.
                fcmViewHolder.image.setOnClickListener(v -> onImageClick(fcmMessage, v));
            }

        }

        private void onImageClick(fcm_messages fcmMessage, View v) {
            if (fcmMessage.getAttached_image() != null && fcmMessage.getAttached_image().length > 0) {
                showPhotoDialog(fcmMessage.getAttached_image());
            }
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }


    /**
     * Static, so a holder keeps no reference to the fragment; it caches the four row views found
     * once per inflated row.
     */
    public static class FcmViewHolder extends RecyclerView.ViewHolder {
        private ImageView image;
        private TextView title;
        private TextView body;
        private TextView receivedTime;

        public FcmViewHolder(View view) {
            super(view);
            this.image = (ImageView) view.findViewById(R.id.fcm_image);
            this.title = (TextView) view.findViewById(R.id.fcm_title);
            this.body = (TextView) view.findViewById(R.id.fcm_body);
            this.receivedTime = (TextView) view.findViewById(R.id.fcm_received_time);

        }
    }

    /**
     * Decodes the original stored bytes, not the JPEG copy shown in the row, into the layout's
     * TouchImageView. The set button is hidden and the cancel button dismisses the dialog.
     */
    private void showPhotoDialog(byte[] attached_image) {
        final Dialog dialog = new Dialog(MainActivity.getInstance2());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.view_photo_dialog);

        TouchImageView image = dialog.findViewById(R.id.img);

        Bitmap bitmap = BitmapFactory.decodeByteArray(attached_image, 0, attached_image.length);
        image.setImageBitmap(bitmap);
        ((Button) dialog.findViewById(R.id.numberpicker_cancel)).setOnClickListener(v -> dismissDialog(dialog, v));
        ((Button) dialog.findViewById(R.id.numberpicker_set)).setVisibility(View.GONE);
        dialog.show();
    }

    private static void dismissDialog(Dialog dialog, View v) {
        dialog.dismiss();
    }

}
