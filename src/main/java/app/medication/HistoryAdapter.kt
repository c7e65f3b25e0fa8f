/*
 * Shows rows of vitals readings in a RecyclerView. setHistory swaps in a whole new list and
 * redraws every row at once. Each bound row shows the date, the blood pressure as systolic over
 * diastolic, and the pulse and RBS values turned to text with toString.
 */
package app.medication

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.daldanex.ncd.anm.staging.R
import org.daldanex.ncd.choaddtreatment.model.ShowHistoryModel

/**
 * The patient's vitals history, one row per visit: date, BP, pulse and RBS.
 */
class HistoryAdapter : RecyclerView.Adapter<HistoryAdapter.HistoryViewHolder>() {

    private var history: List<ShowHistoryModel> = ArrayList()

    @SuppressLint("NotifyDataSetChanged")
    fun setHistory(history: List<ShowHistoryModel>) {
        // The caller's list is kept by reference, so later changes to it show only after another
        // setHistory or notify call.
        this.history = history
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HistoryViewHolder =
        HistoryViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.history_item, parent, false))

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: HistoryViewHolder, position: Int) {
        val item = history[position]
        holder.date.text = item.date
        // Joins sys1 and diast1 with a slash; for example, 120 and 80 show as 120/80.
        holder.bp.text = "${item.sys1}/${item.diast1}"
        holder.pulse.text = item.bpm.toString()
        holder.rbs.text = item.rbs.toString()
    }

    override fun getItemCount(): Int = history.size

    class HistoryViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val date: TextView = view.findViewById(R.id.history_date_tv)
        val bp: TextView = view.findViewById(R.id.history_bp_tv)
        val pulse: TextView = view.findViewById(R.id.history_pulse_tv)
        val rbs: TextView = view.findViewById(R.id.history_rbs_tv)
    }
}
