package tabs

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import listeners.ItemListener
import org.daldanex.ncd.anm.staging.R
import workplan.model.WorkPlanModel

/**
 * The rows of one work plan tab (title): each shows its number and the individual's name. A tap
 * hands the row to the listener's onChanged (the follow-up dialog), a long press to onRemoved.
 */
class WorkPlanAdapter(
    private val items: MutableList<WorkPlanModel>?,
    private val title: String?,
    private val activity: Activity?
) : RecyclerView.Adapter<WorkPlanAdapter.RowHolder>() {

    private var itemListener: ItemListener? = null

    fun setItemListener(listener: ItemListener?) {
        itemListener = listener
    }

    class RowHolder(view: View) : RecyclerView.ViewHolder(view) {
        val number: TextView = view.findViewById(R.id.txt_workplan_number)
        val name: TextView = view.findViewById(R.id.txt_workplan_name)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RowHolder =
        RowHolder(LayoutInflater.from(activity ?: parent.context).inflate(R.layout.row_workplan, parent, false))

    override fun getItemCount(): Int = items?.size ?: 0

    override fun onBindViewHolder(holder: RowHolder, position: Int) {
        val item = items!![position]
        holder.number.text = (position + 1).toString()
        holder.name.text = item.name
        holder.itemView.setOnClickListener { itemListener?.onChanged(item, holder.adapterPosition) }
        holder.itemView.setOnLongClickListener { itemListener?.onRemoved(item, holder.adapterPosition); true }
    }
}
