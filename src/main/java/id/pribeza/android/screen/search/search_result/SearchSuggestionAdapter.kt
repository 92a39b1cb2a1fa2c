/*
 * Shows search suggestions from a cursor as single-line list rows. When a row is tapped, its text
 * is put into the search view and submitted as a query.
 */
package id.pribeza.android.screen.search.search_result

import android.content.Context
import android.database.Cursor
import android.support.v4.widget.CursorAdapter
import android.support.v7.widget.SearchView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

class SearchSuggestionAdapter(private val context: Context, cursor: Cursor, searchView: SearchView) : CursorAdapter(context, cursor, false) {

    private val layoutInflater: LayoutInflater
    private var searchView: SearchView? = searchView

    init {
        layoutInflater = LayoutInflater.from(context)
    }

    override fun newView(context: Context?, cursor: Cursor?, parent: ViewGroup?): View {
        return layoutInflater.inflate(android.R.layout.simple_list_item_1, parent, false)
    }

    override fun bindView(view: View?, context: Context?, cursor: Cursor?) {
        val tv: TextView = view!!.findViewById(android.R.id.text1)
        // The cursor must have a column named content; otherwise getColumnIndexOrThrow throws
        // IllegalArgumentException.
        tv.text = cursor!!.getString(cursor.getColumnIndexOrThrow("content"))
        // The listener is set again on each bind because rows are reused, so it reads the text of
        // the item now bound to the row.
        view.setOnClickListener {
            searchView!!.setQuery(tv.text, true)
        }
    }
}
