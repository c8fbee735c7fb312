/*
 * Feeds a list of companies to a ListView or dialog, showing each company's name in the platform's
 * one-line row layout. Positions index straight into the given list, which the adapter never
 * changes.
 */
package norsaria.driver.mobileapp.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.TextView
import norsaria.driver.mobileapp.model.Company

/** The company list of the company dialog; an item's id is the company id. */
class DlgCompanyAdapter(private val context: Context, private val list: List<Company.CompanyItem>) : BaseAdapter() {
    override fun getCount(): Int = list.size

    override fun getItem(position: Int): Company.CompanyItem = list[position]

    /**
     * The id is the company id widened to Long, so a click listener's id argument is the chosen
     * company id without a lookup.
     */
    override fun getItemId(position: Int): Long = list[position].companyId.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // A recycled row is reused as is. This relies on simple_list_item_1 being a lone TextView,
        // which the cast below depends on.
        val view = convertView ?: LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false)
        (view as TextView).text = list[position].companyName
        return view
    }
}
