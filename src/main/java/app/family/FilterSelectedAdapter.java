/*
 * Shows the filters the user has chosen, each as a name button with its remove control always
 * visible. Tapping remove passes this adapter and the tapped FilterItem to a FilterRemoveListener,
 * which can call removeItem to drop it. The adapter keeps the caller's list object, so removals
 * also change that list.
 */
package app.family;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import org.daldanex.ncd.anm.staging.R;

import model.FilterItem;

public class FilterSelectedAdapter extends RecyclerView.Adapter<FilterSelectedAdapter.FilterViewHolder> {
    private LayoutInflater inflater;
    private FilterRemoveListener listener;
    private List<FilterItem> items;

    public FilterSelectedAdapter(Context context, List<FilterItem> data, FilterRemoveListener listener) {
        inflater = LayoutInflater.from(context);
        this.items = data;
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(FilterViewHolder holder, int position) {

        FilterItem item = items.get(position);
        holder.filterNameButton.setText(item.getName());

        // always show remove button
        holder.removeButtonView.setVisibility(View.VISIBLE);
    }

    @Override
    public FilterViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        View view = inflater.inflate(R.layout.filter_selected_item, parent, false);
        return new FilterViewHolder(view);
    }

    /**
     * ViewHolder for a selected filter.
     */
    public class FilterViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        /**
         * The name button only shows text; taps are handled only on the remove view.
         */
        Button filterNameButton;
        TextView removeButtonView;

        FilterViewHolder(View itemView) {
            super(itemView);
            filterNameButton = itemView.findViewById(R.id.filter_name_button);
            removeButtonView = itemView.findViewById(R.id.remove_button_view);
            removeButtonView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position can be NO_POSITION while the list is changing, and such taps are
            // dropped.
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            // asSelf passes the outer adapter from inside the inner holder class, so the listener
            // can call removeItem on it.
            listener.onRemove(asSelf(), getItem(position));
        }
    }

    private FilterSelectedAdapter asSelf() {
        return this;
    }

    public interface FilterRemoveListener {
        void onRemove(FilterSelectedAdapter adapter, FilterItem filter);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    private FilterItem getItem(int index) {
        return items.get(index);
    }

    public void removeItem(FilterItem item) {
        // Removes the first element equal to item and redraws the whole list; an item not in the
        // list changes nothing.
        items.remove(item);
        notifyDataSetChanged();
    }
}
