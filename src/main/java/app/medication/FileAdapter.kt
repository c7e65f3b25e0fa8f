package app.medication

import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.daldanex.ncd.anm.staging.R
import org.daldanex.ncd.choaddtreatment.model.TreatmentFiles

/**
 * The tele-consult proof files attached to the treatment being entered, one row per file name.
 */
class FileAdapter : RecyclerView.Adapter<FileAdapter.FileViewHolder>() {

    var files: MutableList<TreatmentFiles.TeleconFile>? = ArrayList()
        private set

    /**
     * Adds the file saved under the tele_consult_proofs id uploadId. It may be called off the main
     * thread, so the row is shown from the main thread.
     */
    fun addFile(fileName: String?, uploadId: String, fileType: String) {
        Handler(Looper.getMainLooper()).post {
            files!!.add(TreatmentFiles.TeleconFile(fileName, uploadId, fileType))
            notifyItemInserted(files!!.size - 1)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FileViewHolder =
        FileViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.file_name_item, parent, false))

    override fun onBindViewHolder(holder: FileViewHolder, position: Int) {
        holder.name.text = files!![position].fileName
    }

    override fun getItemCount(): Int = files?.size ?: 0

    class FileViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.file_name_tv)
    }
}
