/*
 * Shows a nullable list of WorkPlanModel rows, one inflated workplan_row per item, and does
 * nothing with clicks until setItemListener supplies a listener. onBindViewHolder fills every view
 * on each bind and sets new click handlers that capture that row's item. The row click reads the
 * current user from MainActivity and asks it to navigate.
 */
package tabs

import android.app.Activity
import android.graphics.BitmapFactory
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import listeners.ItemListener
import org.daldanex.ncd.anm.MainActivity
import org.daldanex.ncd.anm.staging.R
import workplan.model.WorkPlanModel

/**
 * The individuals of one work plan tab: photo, name, age, gender, phone, CBAC score and the
 * follow-up reason. Tapping a row opens the individual, or, without a CBAC score, tells the
 * listener (onRemoved); the follow-up button tells the listener (onChanged).
 */
class WorkPlanAdapter(
    private val items: MutableList<WorkPlanModel>?,
    private val title: String?,
    private val activity: Activity?
) : RecyclerView.Adapter<WorkPlanAdapter.ViewHolder>() {

    /**
     * Stays null until setItemListener is called; until then the follow-up button and taps on rows
     * without a score do nothing.
     */
    private var itemListener: ItemListener? = null

    fun setItemListener(listener: ItemListener) {
        itemListener = listener
    }

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val photo: ImageView = view.findViewById(R.id.workplan_row_photo)
        val name: TextView = view.findViewById(R.id.workplan_row_name)
        val details: TextView = view.findViewById(R.id.workplan_row_details)
        val score: TextView = view.findViewById(R.id.workplan_row_cbac)
        val reason: TextView = view.findViewById(R.id.workplan_row_reason)
        val followUp: Button = view.findViewById(R.id.workplan_row_followup)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.workplan_row, parent, false))

    /**
     * A null list counts as zero rows, so RecyclerView never calls onBindViewHolder, and items!!
     * is only reached when the list exists.
     */
    override fun getItemCount(): Int = items?.size ?: 0

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items!![position]
        holder.name.text = item.name
        // Null fields are dropped before joining, so age "45", gender "F" and a null number give
        // "45 | F", with no empty slot.
        holder.details.text = listOfNotNull(item.age, item.gender, item.mobileNumber).joinToString(" | ")
        holder.score.text = item.cbacScore ?: "-"
        holder.reason.text = item.reason ?: ""
        val photo = item.photo
        // Every branch sets the image, because a recycled holder would otherwise keep the photo of
        // the row it showed before.
        if (photo != null && photo.isNotEmpty()) {
            holder.photo.setImageBitmap(BitmapFactory.decodeByteArray(photo, 0, photo.size))
        } else {
            holder.photo.setImageDrawable(null)
        }
        // adapterPosition is read when the click happens, not at bind time, so it gives the row's
        // current place even after the list has shifted.
        holder.followUp.setOnClickListener { itemListener?.onChanged(item, holder.adapterPosition) }
        holder.itemView.setOnClickListener {
            // A row with a score but a null id does nothing when tapped.
            if (item.cbacScore == null) {
                itemListener?.onRemoved(item, holder.adapterPosition)
            } else if (item.id != null) {
                val bundle = Bundle()
                bundle.putString("cphm_id", item.id)
                bundle.putString("userName", MainActivity.getInstance2().appUserId)
                MainActivity.getInstance2().navigateTo(55, bundle)
            }
        }
    }
}
