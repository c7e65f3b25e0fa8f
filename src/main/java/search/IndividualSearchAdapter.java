/*
 * Shows a RecyclerView list that mixes date header rows and individual rows, picking the layout
 * from each item's view type (0 for DateItem, 1 for IndividualItem). onCreateViewHolder inflates
 * the matching layout, and onBindViewHolder casts the item at that position to the same subtype,
 * so an item's type must match its class. Individual rows show a name, a masked phone, an age, a
 * gender label, a photo or gender icon and a CBAC score, and clicks go to an
 * OnIndividualClickListener. When a record needs its score refreshed, binding starts a fetch whose
 * callback re-notifies the whole adapter, which rebinds every row.
 */
package search;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Locale;

import individual.utils.IndividualUtilsKt;
import app.util.AppHelper;
import app.util.DateUtils2;
import app.util.SessionUtils;
import org.daldanex.ncd.anm.MainActivity;
import org.daldanex.ncd.anm.staging.R;
import model.Individual;

public class IndividualSearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Held by reference; changes to the list show up only after a notify call.
     */
    private List<ListItem> items;
    private OnIndividualClickListener listener;
    /**
     * Used as the Glide context for the gender icons.
     */
    private Activity activity;
    /**
     * Built in the constructor to call reloadData, and handed to every score fetch.
     */
    private RefreshCallback refreshCallback;

    /**
     * onItemClick receives the member id; onPhoneClick receives whatever string bindClickListeners
     * forwards, here the score.
     */
    public interface OnIndividualClickListener {
        void onItemClick(String memberId);
        void onPhoneClick(String phoneNumber);
    }

    public IndividualSearchAdapter(List<ListItem> items, OnIndividualClickListener listener,Activity activity1) {
        this.items = items;
        this.listener = listener;
        this.refreshCallback = () -> reloadData();
        this.activity = activity1;

    }

    /**
     * onCreateViewHolder handles only types 0 and 1, so any new subclass must return one of them.
     */
    public abstract static class ListItem {
        public abstract int getViewType();
    }

    public static class DateItem extends ListItem {
        private String date;

        @Override
        public int getViewType() {
            return 0;
        }

        public String getDate() {
            return date;
        }

        public void setDate(String date) {
            this.date = date;
        }
    }

    public static class IndividualItem extends ListItem {
        private Individual record;

        @Override
        public int getViewType() {
            return 1;
        }

        public Individual getRecord() {
            return record;
        }

        public void setRecord(Individual record) {
            this.record = record;
        }
    }

    /**
     * Sets the text size to 20 once at creation, so every recycled header keeps it.
     */
    class DateViewHolder extends RecyclerView.ViewHolder {
        private TextView dateText;

        public DateViewHolder(View itemView) {
            super(itemView);
            dateText = itemView.findViewById(R.id.date_row);
            dateText.setTextSize(20);
        }
    }

    public static class IndividualViewHolder extends RecyclerView.ViewHolder {
        private CircleImageView photo;
        private TextView nameText;
        private TextView genderText;
        private TextView cbacScoreText;
        private TextView phoneText;
        private TextView ageText;

        public IndividualViewHolder(View itemView) {
            super(itemView);
            photo = itemView.findViewById(R.id.ind_photo);
            nameText = itemView.findViewById(R.id.ind_name);
            genderText = itemView.findViewById(R.id.ind_gender);
            ageText = itemView.findViewById(R.id.indivi_age);
            cbacScoreText = itemView.findViewById(R.id.ind_cbac_score);
            phoneText = itemView.findViewById(R.id.ind_phonenumber);
        }

        /**
         * Called on each bind, so a recycled holder's listeners always carry the current record's
         * id and score.
         */
        public void bindClickListeners(String memberId, TextView cbacScoreText, String cbacScore, OnIndividualClickListener listener) {
            itemView.setOnClickListener(v -> onItemClicked(memberId, listener, v));
            cbacScoreText.setOnClickListener(v -> onPhoneClicked(memberId, listener, cbacScore, v));
        }

        /**
         * With a null id a row click does nothing.
         */
        private static void onItemClicked(String memberId, OnIndividualClickListener listener, View v) {
            if (memberId != null) {
                listener.onItemClick(memberId);
            }
        }

        /**
         * Also needs a non-null member id, though it forwards the score rather than the id.
         */
        private static void onPhoneClicked(String memberId, OnIndividualClickListener listener, String cbacScore, View v) {
            if (memberId != null) {
                listener.onPhoneClick(cbacScore);
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // A view type other than 0 or 1 leaves this null and it is returned as is.
        RecyclerView.ViewHolder viewHolder = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        switch (viewType) {
            case 0:
                View dateView = inflater.inflate(R.layout.date_row, parent, false);
                viewHolder = new DateViewHolder(dateView);
                break;
            case 1:
                View individualView = inflater.inflate(R.layout.individual_search_row, parent, false);
                viewHolder = new IndividualViewHolder(individualView);
                break;
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The holder's type came from getItemViewType for this same position, which makes the
        // casts below match.
        switch (holder.getItemViewType()) {
            case 0:
                DateItem dateItem = (DateItem) items.get(position);
                DateViewHolder dateViewHolder = (DateViewHolder) holder;
                dateViewHolder.dateText.setText(dateItem.getDate());
                break;
            case 1:
                IndividualItem individualItem = (IndividualItem) items.get(position);
                IndividualViewHolder individualViewHolder = (IndividualViewHolder) holder;
                Individual individual = individualItem.getRecord();

                individualViewHolder.bindClickListeners(individual.getId(), individualViewHolder.cbacScoreText, individual.getCbacScore(), listener);

                // A null or empty name clears the text view.
                if (individual.getName() != null && !individual.getName().isEmpty()) {
                    individualViewHolder.nameText.setText(individual.getName());
                } else {
                    individualViewHolder.nameText.setText("");
                }

                // A present phone is shown masked by SessionUtils.maskLongId and a missing one as
                // "-"; both branches set the phone icon, so a recycled row always has it.
                if (individual.getPhone() != null && !individual.getPhone().isEmpty()) {
                    individualViewHolder.phoneText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.phone_icon, 0, 0, 0);
                    individualViewHolder.phoneText.setText(SessionUtils.maskLongId(individual.getPhone()));
                } else {
                    individualViewHolder.phoneText.setCompoundDrawablesWithIntrinsicBounds(R.drawable.phone_icon, 0, 0, 0);
                    individualViewHolder.phoneText.setText("-");
                }

                // Age comes from the date of birth when there is one, otherwise from the stored
                // age; Locale.ENGLISH keeps the digits from following the device locale.
                if (individual.getDob() != null) {
                    individualViewHolder.ageText.setText(String.format(Locale.ENGLISH, "%d", DateUtils2.calculateAge(individual.getDob())));
                } else {
                    individualViewHolder.ageText.setText(String.format(Locale.ENGLISH, "%d", individual.getAge()));
                }

                // The gender label and the image are set only when a gender code is present. With
                // a null or empty code the label is cleared and the image view is reset to the
                // placeholder.
                if (individual.getGender() != null && !individual.getGender().isEmpty()) {
                    individualViewHolder.genderText.setText(AppHelper.getLabelForCode(individual.getGender(), true));
                    // A stored photo takes priority over the gender icon; if the bytes don't
                    // decode, bitmap is null and the view keeps whatever image it showed before.
                    if (individual.getPhoto() != null && individual.getPhoto().length > 0) {
                        // Re-encode the stored photo as JPEG before showing it
                        Bitmap bitmap = BitmapFactory.decodeByteArray(individual.getPhoto(), 0, individual.getPhoto().length);
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        if (bitmap != null) {
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                            byte[] byteArray = stream.toByteArray();
                            // The bitmap shown is the one decoded from the JPEG bytes, not the
                            // first decoded bitmap.
                            Bitmap byteArrayBitmap = BitmapFactory.decodeByteArray(byteArray, 0, byteArray.length);
                            individualViewHolder.photo.setImageBitmap(byteArrayBitmap);
                        }
                    } else if (individual.getGender().equalsIgnoreCase("M")) {

                            // Codes are compared ignoring case, so "m" also picks the male icon
                            // and "f" the female icon.
                            Glide
                                .with(activity)
                            .load(R.drawable.icon_male)
                            .circleCrop()
                            .placeholder(R.drawable.add_photo_new)
                            .into(individualViewHolder.photo);
                    } else if (individual.getGender().equalsIgnoreCase("F")) {

                        Glide
                                .with(activity)
                                .load(R.drawable.icon_female)
                                .circleCrop()
                                .placeholder(R.drawable.add_photo_new)
                                .into(individualViewHolder.photo);
                    } else {

                        // Any non-empty gender code other than M or F falls here.
                        Glide
                                .with(activity)
                                .load(R.drawable.icon_transgender)
                                .circleCrop()
                                .placeholder(R.drawable.add_photo_new)
                                .into(individualViewHolder.photo);
                    }
                } else {
                    individualViewHolder.genderText.setText("");
                    // Clearing the Glide request first stops a pending load from a recycled row
                    // from overwriting the placeholder.
                    Glide.with(activity).clear(individualViewHolder.photo);
                    individualViewHolder.photo.setImageResource(R.drawable.add_photo_new);
                }

                // While a refresh is needed, the score text is cleared here. The fetched score
                // appears when refreshCallback triggers the next rebind.
                if (individual.isCbacRefreshNeeded()) {
                    individualViewHolder.cbacScoreText.setText("");
                    // A fetch starts on every bind while isCbacRefreshNeeded stays true.
                    IndividualUtilsKt.fetchCbacScore(individual.getId(), MainActivity.getInstance2().getDatabaseHelper().getdbInstance(), individual, refreshCallback);
                } else {
                    // A null, empty or "-" score (ignoring surrounding spaces) is shown as "-"
                    // with an alert icon, in the normal label colour.
                    if (individual.getCbacScore() == null || individual.getCbacScore().isEmpty() || individual.getCbacScore().trim().equals("-")) {
                        individualViewHolder.cbacScoreText.setText(String.format("%s: %s ", MainActivity.getInstance2().getResources().getString(R.string.cbac_normal), "-"));
                        individualViewHolder.cbacScoreText.setTextColor(MainActivity.getInstance2().getColor(R.color.login_label_color_55));
                        individualViewHolder.cbacScoreText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_alert, 0);
                    } else {
                        // Here the score must be an integer string, since Integer.parseInt rejects
                        // anything else; above 4 shows red, e.g. 5 is red while 4 keeps the label
                        // colour.
                        if (Integer.parseInt(individual.getCbacScore()) > 4) {
                            individualViewHolder.cbacScoreText.setText(String.format("%s: %s ", MainActivity.getInstance2().getResources().getString(R.string.cbac_normal), individual.getCbacScore()));
                            individualViewHolder.cbacScoreText.setTextColor(Color.RED);
                            // Clearing the drawable removes an alert icon left over from a
                            // recycled "-" row.
                            individualViewHolder.cbacScoreText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        } else {
                            individualViewHolder.cbacScoreText.setText(String.format("%s: %s ", MainActivity.getInstance2().getResources().getString(R.string.cbac_normal), individual.getCbacScore()));
                            individualViewHolder.cbacScoreText.setTextColor(MainActivity.getInstance2().getColor(R.color.login_label_color_55));
                            individualViewHolder.cbacScoreText.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        }
                    }
                }
                break;
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int pos) {
        // Delegates to the item, so its subclass decides the row type.
        return items.get(pos).getViewType();
    }

    private void reloadData() {
        // Rebinds every row, not only the one whose score arrived.
        notifyDataSetChanged();
    }

    /**
     * Passed to the score fetch so it can ask the adapter to redraw.
     */
    public interface RefreshCallback {
        void onRefresh();
    }
}
