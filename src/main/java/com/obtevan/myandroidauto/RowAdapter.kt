/*
 * Binds a list of Row values to ListView items. getView reuses the recycled item view when the
 * ListView offers one, loads the row's art through ArtLoader, fills in the title and subtitle, and
 * shows the more button only for rows that have an onMore action.
 */
package com.obtevan.myandroidauto

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView

/** Shows [rows] in a ListView through the item_row layout. */
class RowAdapter(private val rows: List<Row>) : BaseAdapter() {

    override fun getCount() = rows.size
    override fun getItem(position: Int) = rows[position]
    override fun getItemId(position: Int) = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Every field is set again on each call, including the more button's visibility and
        // listener, because a recycled view still carries the previous row's state.
        val v = convertView ?: LayoutInflater.from(parent.context).inflate(R.layout.item_row, parent, false)
        val row = rows[position]
        ArtLoader.load(v.findViewById<ImageView>(R.id.rowIcon), row.art, row.icon)
        v.findViewById<TextView>(R.id.rowTitle).text = row.title
        v.findViewById<TextView>(R.id.rowSubtitle).text = row.subtitle
        val more = v.findViewById<View>(R.id.rowMore)
        val onMore = row.onMore
        more.visibility = if (onMore != null) View.VISIBLE else View.GONE
        // A focusable button inside a row would take the ListView's item clicks
        more.isFocusable = false
        more.setOnClickListener { onMore?.invoke(row) }
        return v
    }
}
