/*
 * A dialog that loads a patient's vitals history and shows at most three entries in a list.
 * onCreateView inflates the layout and wires up the list and the close button. onViewCreated
 * builds the view model, attaches observers for loading, emptiness, history and messages, and only
 * then asks for the load. History arrives as JSON and is converted into ShowHistoryModel rows,
 * which go to the adapter. The patient ID comes from the arguments set by newInstance.
 */
package addtreatment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.medication.HistoryAdapter
import app.util.AppHelper
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.internal.LinkedTreeMap
import org.daldanex.ncd.anm.staging.R
import org.daldanex.ncd.choaddtreatment.App
import org.daldanex.ncd.choaddtreatment.model.ShowHistoryModel
import viewmodel.UserViewModel
import app.network.MedicineRepository
import viewmodel.UserViewModelHolder

class HistoryPopUpFragment : DialogFragment() {
    companion object {
        /**
         * The ID travels in the fragment's arguments, so each dialog keeps its own patient, also
         * when it is restored.
         */
        fun newInstance(patientID: String): HistoryPopUpFragment {
            return HistoryPopUpFragment().apply { arguments = Bundle().apply { putString("patientId", patientID) } }
        }
    }

    /**
     * This stays null until onViewCreated assigns it, so the observer helpers and
     * refreshPatientHistory reach it only through safe calls.
     */
    private var viewModel: UserViewModel? = null
    /**
     * The adapter is created with the fragment and attached to the list in onCreateView. Only the
     * history observer fills it.
     */
    protected val historyAdapter = HistoryAdapter()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view: View = inflater.inflate(R.layout.show_history_pop_up_layout_cho_edt, container, false)

        setupRecyclerView(view)
        setupCloseButton(view)

        return view
    }

    override fun onStart() {
        super.onStart()
        // Let the dialog fill the screen width and wrap its content
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The view model is taken from a holder that wraps a repository built on the client
        // returned by App.getApiClient().
        val repository = MedicineRepository(App.getApiClient())
        val viewModelHolder = UserViewModelHolder(repository)
        viewModel = viewModelHolder.viewModel

        observeLoading(view, viewModel)
        observeEmptyState(viewModel)
        observeHistoryData(viewModel)
        observeNoOp(view, viewModel)
        refreshPatientHistory()
    }

    private fun setupRecyclerView(view: View) {
        val recyclerView = view.findViewById<RecyclerView>(R.id.rvVitals)
        recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
        recyclerView.adapter = historyAdapter
        recyclerView.isNestedScrollingEnabled = false
    }

    private fun setupCloseButton(view: View) {
        val closeButton = view.findViewById<Button>(R.id.close)
        closeButton.setOnClickListener { onDismissClicked(it) }
    }

    private fun onDismissClicked(view: View) {
        dismiss()
    }

    private fun observeLoading(view: View, viewModel: UserViewModel?) {
        val loadingIndicator = LoadingVisibilityHandler(view)
        // Each loading value toggles the progress bar and the no-history text of this dialog's
        // root view.
        viewModel?.loading()?.observe(this, loadingIndicator::updateProgress)
    }

    private fun observeEmptyState(viewModel: UserViewModel?) {
        // Every emission shows a short toast. True shows "Empty", and false or null shows "NOT
        // Empty".
        val emptyHandler: ((Boolean?) -> Unit) = { t: Boolean? ->
            if (t == true)
                Toast.makeText(requireContext(), "Empty", Toast.LENGTH_SHORT).show()
            else
                Toast.makeText(requireContext(), "NOT Empty", Toast.LENGTH_SHORT).show()
        }
        viewModel?.empty()?.observe(this, emptyHandler)
    }
    private fun observeNoOp(view: View, viewModel: UserViewModel?) {
        // Messages are observed, but NoOpConsumer discards them.
        viewModel?.messages()?.observe(this, NoOpConsumer::accept)
    }

    private fun observeHistoryData(viewModel: UserViewModel?) {
        // The expected JSON is an object keyed by date, where each value is a list of records that
        // may hold bpVitals, sugarVitals and userId.
        val historyHandler: ((JsonElement?) -> Unit) = { t: JsonElement? ->
            val map: Map<String, Any> = Gson().fromJson(t, HistoryMapType().type)

            val list = mutableListOf<ShowHistoryModel>()
            for ((key, value) in map) {
                // Records are read in the order the map yields them. For example, date A with two
                // records and date B with two records gives A1, A2 and B1.
                for (item: LinkedTreeMap<String, Any> in (value as ArrayList<LinkedTreeMap<String, Any>>)) {
                    // All fields start blank or zero, so any vital missing from a record stays 0.
                    val history = ShowHistoryModel("", "", 0, 0, 0, 0, 0, 0)

                    for ((key1: String, value1: Any?) in item) {
                        // The date comes from the outer key, so every record under that key gets
                        // the same date.
                        history.date = key
                        if (key1 == "bpVitals") {
                            for ((key2: String, value2: Any?) in value1 as LinkedTreeMap<String, Any?>) {
                                if (key2 == "sys") {
                                    // JSON numbers arrive as Double, and toInt truncates them, so
                                    // 120.0 becomes 120 and 98.6 becomes 98.
                                    history.sys1 = (value2 as Double).toInt()
                                } else if (key2 == "diast") {
                                    history.diast1 = (value2 as Double).toInt()
                                } else if (key2 == "heartRate") {
                                    history.bpm = (value2 as Double).toInt()
                                }
                            }
                        }
                        if (key1 == "sugarVitals") {
                            for ((key2: String?, value2: Any?) in value1 as LinkedTreeMap<String, Any?>) {
                                if (key2 == "rndBldGlc") {
                                    history.rbs = (value2 as Double).toInt()
                                }
                            }
                        }
                        if (key1 == "userId") {
                            history.userID = value1 as String
                        }
                    }
                    // Keep at most three history entries
                    if (list.size < 3)
                        // The break leaves only the current date's list. Later dates are still
                        // visited but add nothing once three rows are held.
                        list.add(history)
                    else
                        break
                }
            }

            if (list.size > 0) {
                // The no-history text is hidden only when at least one row was built. An empty
                // result leaves both the text and the adapter unchanged.
                requireView().findViewById<TextView>(R.id.tvNoHistoryFound).setVisibility(View.GONE)
                historyAdapter.setHistory(list)
            }
        }
        viewModel?.history()?.observe(this, historyHandler)
    }

    private fun refreshPatientHistory() {
        // Without a network no request is made, so the observers receive nothing from this call
        // and only the error text is shown.
        if (AppHelper.isNetworkAvailable(requireContext())) {
            requireView().findViewById<TextView>(R.id.tvNetworkError).visibility = View.GONE
            viewModel?.loadHistory(requireArguments().getString("patientId", ""))
        } else {
            requireView().findViewById<TextView>(R.id.tvNetworkError).visibility = View.VISIBLE
        }
    }
}
