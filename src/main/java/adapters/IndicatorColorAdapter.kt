/*
 * Shows a list of drawable resource ids in a RecyclerView, one row_indicator_color row per id,
 * each displaying its drawable in the row's indicator ImageView.
 */
package adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import app.resources.ResourceIds

import org.daldanex.ncd.anm.staging.R

class IndicatorColorAdapter(
        private val list: List<Int>
) : RecyclerView.Adapter<IndicatorColorAdapter.ColorViewHolder>() {

    override fun onBindViewHolder(holder: ColorViewHolder, position: Int) {
        holder.bindColor(list[position])
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ColorViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.row_indicator_color, parent, false)
        return ColorViewHolder(view)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    class ColorViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        fun bindColor(color: Int) {
            // Each Int from the list is passed to setImageResource, so it must be a drawable
            // resource id, not a color value. The ImageView is looked up again on every bind.
            itemView.findViewById<ImageView>(ResourceIds.ivIndicator).setImageResource(color)
        }
    }
}
