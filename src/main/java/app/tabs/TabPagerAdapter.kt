/*
 * Shows one WorkPlanSearchFragment page per map entry, in the map's insertion order.
 */
package app.tabs

import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import app.workplan.WorkPlanSearchFragment
import workplan.model.WorkPlanModel

class TabPagerAdapter(
  fragment: Fragment,
  private val tabMap: LinkedHashMap<String, List<WorkPlanModel>>
) :
  FragmentStateAdapter(fragment) {
  private val tabLists = mutableListOf<List<WorkPlanModel>>()
  private val tabTitles = mutableListOf<String>()
  /**
   * Copies lists and titles into parallel lists so a page position indexes both; the item count is
   * the map's size.
   */
  init {
    tabMap.forEach { (category, list) ->
      tabLists += list
      tabTitles += category
    }
  }
  override fun getItemCount(): Int = tabMap.size
  override fun createFragment(position: Int): Fragment {
    return WorkPlanSearchFragment.newInstance(tabLists[position], tabTitles[position])
  }
}
