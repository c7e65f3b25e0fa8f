/*
 * Supplies a list of strings to an AdapterView as rows, inflating view_drop_down_menu for each new
 * row and reusing recycled rows through a holder kept in the view's tag. Each row's height is
 * forced to 60 and its label gets the string at that position.
 */
package adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView

import org.daldanex.ncd.anm.staging.R

class DropDownAdapter(
        private var context: Context,
        private var item: ArrayList<String>
) : BaseAdapter() {

    private val inflater: LayoutInflater = LayoutInflater.from(context)

    override fun getCount() = item.size

    override fun getItem(position: Int) = position

    override fun getItemId(position: Int) = 0L

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

        val view: View
        val holder: DropDownItemHolder

        // A recycled row already carries its holder in its tag, so findViewById runs only when a
        // row is first inflated.
        if (convertView == null) {
            view = inflater.inflate(R.layout.view_drop_down_menu, parent, false)
            holder = DropDownItemHolder(view)
            view.tag = holder
        } else {
            view = convertView
            holder = convertView.tag as DropDownItemHolder
        }

        val layoutParams = view.layoutParams
        // LayoutParams height is in pixels, so rows are 60 px tall on every screen density.
        layoutParams.height = 60
        view.layoutParams = layoutParams
        holder.textView.text = item[position]

        return view
    }

    private class DropDownItemHolder(row: View?) {
        val textView = row?.findViewById<View>(R.id.txtDropDownLabel) as TextView
    }
}
