/*
 * Renders a list of SelectableItem as toggle buttons that act as a single choice within one
 * filter. Each tap rebuilds the caller's list so at most one item is checked, flips the tapped one
 * and tells OnFilterChangedListener the filter key with the new index, or -1 when it was cleared.
 * Only the keys "village", "gender" and "user" lead to a callback.
 */
package app.family;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.daldanex.ncd.anm.staging.R;

import td.SelectableItem;

public class FilterAdapter  extends RecyclerView.Adapter<FilterAdapter.FilterViewHolder > {
    /**
     * The caller's own list; each click clears and refills it in place, so the caller sees the new
     * checked states.
     */
    private ArrayList<SelectableItem> filterItems;


    private LayoutInflater inflater;
    private OnFilterChangedListener filterListener;

    /**
     * Compared case-insensitively; only "village", "gender" and "user" make onClick call the
     * listener.
     */
    private String filterKey;

    public FilterAdapter(Context ctx,ArrayList<SelectableItem> filterItems, String filterKey, OnFilterChangedListener
        filterListener) {
        inflater = LayoutInflater.from(ctx);
        this.filterItems = filterItems;
        this.filterKey = filterKey;
        this.filterListener = filterListener;
    }

    @NonNull
    @Override
    public FilterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.filter_item, parent, false);
        return new FilterViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull FilterViewHolder holder, int position) {
        // The same label is used for the on and off states, so toggling never changes the button
        // text.
        String filterItem = filterItems.get(position).getName();
        holder.filterToggle.setText(filterItem);
        holder.filterToggle.setTextOn(filterItem);
        holder.filterToggle.setTextOff(filterItem);
        holder.filterToggle.setChecked(filterItems.get(position).isChecked());
    }

    @Override
    public int getItemCount() {
        return filterItems.size();
    }

    public interface OnFilterChangedListener {
        /**
         * indexItem is the adapter position of the newly checked item, or -1 when the tapped item
         * was turned off.
         */
        void onFilterChanged(String filterKey, int indexItem);
    }

    public class FilterViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        ToggleButton filterToggle;
        FilterViewHolder(View itemView) {
            super(itemView);
            filterToggle = itemView.findViewById(R.id.filter_name);
            filterToggle.setOnClickListener(this);
        }

        @Override
        public void onClick(View view){
            // A copy is taken first because the list is cleared and rebuilt while the old checked
            // states are still needed.
            ArrayList<SelectableItem> tmpList = new ArrayList<>(filterItems);

            filterItems.clear();

            for(int i=0;i<tmpList.size();i++){
                if(getAdapterPosition() == i) {

                    SelectableItem selectableItem = new SelectableItem();
                    selectableItem.setName(tmpList.get(i).getName());
                    selectableItem.setChecked(!tmpList.get(i).isChecked());

                    // Example: tapping an unchecked item at position 2 adds it checked and calls
                    // onFilterChanged(key, 2); tapping it again adds it unchecked and calls
                    // onFilterChanged(key, -1).
                    if (filterKey.equalsIgnoreCase("village") && !tmpList.get(i).isChecked()) {
                        filterListener.onFilterChanged(filterKey,i);
                    } else if (filterKey.equalsIgnoreCase("village")) {
                        filterListener.onFilterChanged(filterKey,-1);
                    }

                    if (filterKey.equalsIgnoreCase("gender") && !tmpList.get(i).isChecked()) {
                        filterListener.onFilterChanged(filterKey,i);
                    } else if (filterKey.equalsIgnoreCase("gender")) {
                        filterListener.onFilterChanged(filterKey,-1);
                    }
                    if (filterKey.equalsIgnoreCase("user") && !tmpList.get(i).isChecked()) {
                        filterListener.onFilterChanged(filterKey,i);
                    } else if (filterKey.equalsIgnoreCase("user")) {
                        filterListener.onFilterChanged(filterKey,-1);
                    }

                    filterItems.add(selectableItem);
                }else{
                    SelectableItem selectableItem = new SelectableItem();
                    selectableItem.setName(tmpList.get(i).getName());
                    // Every other item is replaced by an unchecked copy, which is what keeps the
                    // choice single.
                    selectableItem.setChecked(false);
                    filterItems.add(selectableItem);
                }
            }
            // A full refresh is used because every item object in the list has been replaced.
            notifyDataSetChanged();
        }
    }
}
