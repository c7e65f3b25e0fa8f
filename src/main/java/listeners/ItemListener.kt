/*
 * Receives change and removal events for a work-plan model at a list position.
 */
package listeners

import workplan.model.WorkPlanModel

interface ItemListener {

    fun onChanged(workPlanModel: WorkPlanModel?, pos:Int)
    fun onRemoved(workPlanModel: WorkPlanModel?, pos: Int)
}
