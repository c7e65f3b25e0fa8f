package app.incentive.tb

import android.view.View
import androidx.fragment.app.Fragment
import app.callback.ListCallback
import org.daldanex.ncd.anm.incentive.incentivedetails.programmodel.ProgramMetrics

/**
 * Base fragment that holds a list callback and a map of views cached by integer key.
 */
open class IncentiveFragment : Fragment() {

    private var viewModel: ListCallback? = null

    protected lateinit var mProgram: ProgramMetrics

    val views = mutableMapOf<Int, View>()

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping cached views here means no view outlives its destroyed hierarchy.
        clearViews()
    }

    open fun clearViews() {
        views.clear()
    }

    protected fun getViewModel(): ListCallback? = viewModel

    fun setViewModel(viewModel: ListCallback?) {
        this.viewModel = viewModel
    }
}
