package app.incentive.tb

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import app.callback.ListCallback
import app.callback.ValueCallback
import app.incentive.calculator.IncentiveCalculator
import com.google.android.material.tabs.TabLayout
import org.daldanex.ncd.anm.incentive.incentivedetails.programmodel.ProgramMetrics
import java.util.Calendar

/**
 * Base fragment that holds a list callback and a map of views cached by integer key.
 */
open class IncentiveFragment : Fragment() {

    private var viewModel: ListCallback? = null

    protected lateinit var mProgram: ProgramMetrics

    /** The program the tabs show and write their categories back into. */
    protected var program: ProgramMetrics
        get() = mProgram
        set(value) { mProgram = value }

    val views = mutableMapOf<Int, View>()

    /** Set only when this fragment is shown as itself: the frame its tabs are shown in. */
    private var tabFrame: FrameLayout? = null
    private var tabYear = 0
    private var tabMonth = 0

    /**
     * Shown as itself (screen 18), the fragment hosts its two tabs, NCD and TB, on one program,
     * opened on the current month; a search on one tab moves the other to the same year and month.
     * The tabs override this with their own screens.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val tabs = TabLayout(requireContext())
        val frame = FrameLayout(requireContext()).apply { id = android.R.id.tabcontent }
        tabFrame = frame
        if (!this::mProgram.isInitialized) {
            mProgram = ProgramMetrics()
            val now = Calendar.getInstance()
            tabYear = now.get(Calendar.YEAR)
            tabMonth = now.get(Calendar.MONTH)
        }
        tabs.addTab(tabs.newTab().setText("NCD"))
        tabs.addTab(tabs.newTab().setText("TB"))
        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) = showTab(tab.position)
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
        return LinearLayout(requireContext()).apply {
            orientation = LinearLayout.VERTICAL
            addView(tabs)
            addView(frame, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (tabFrame != null) showTab(0)
    }

    private fun showTab(position: Int) {
        val listener = object : ValueCallback {
            override fun applyValue(rawTotal: String, amount: Int) {
                tabYear = rawTotal.toInt()
                tabMonth = amount
            }
        }
        val cutOff = IncentiveCalculator.cutOffDay()
        val tab = if (position == 0)
            NcdIncentiveFragment.create(mProgram, tabYear, tabMonth, cutOff, IncentiveCalculator.totalTargetPopulation(), listener)
        else
            TbIncentiveFragment.newInstance(mProgram, tabYear, tabMonth, cutOff, listener)
        tab.setViewModel(viewModel)
        childFragmentManager.beginTransaction().replace(tabFrame!!.id, tab).commitNow()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Dropping cached views here means no view outlives its destroyed hierarchy.
        clearViews()
        tabFrame = null
    }

    open fun clearViews() {
        views.clear()
    }

    protected fun getViewModel(): ListCallback? = viewModel

    fun setViewModel(viewModel: ListCallback?) {
        this.viewModel = viewModel
    }
}
