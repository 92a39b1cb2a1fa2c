/*
 * Turns a Cursor of suggestions into one-line text rows for a SearchView: each row shows the
 * cursor's "content" column, and tapping a row writes that text into the SearchView and submits
 * it.
 */
package id.pribeza.android.screen.search.search_result.filter

import android.content.Context
import android.database.Cursor
import android.support.v4.widget.CursorAdapter
import android.support.v7.widget.SearchView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/**
 * The false flag turns off automatic requerying, so new data appears only when a new cursor is
 * supplied.
 */
class SearchSuggestionAdapter(context: Context, cursor: Cursor, searchView: SearchView) : CursorAdapter(context, cursor, false) {

    private val context: Context

    private var searchView: SearchView?

    private val layoutInflater : LayoutInflater = LayoutInflater.from(context)

    init {
        this.context = context
        this.searchView = searchView
    }

    override fun newView(context: Context?, cursor: Cursor?, parent: ViewGroup?): View {
        return layoutInflater.inflate(android.R.layout.simple_list_item_1, parent, false)
    }

    override fun bindView(view: View?, context: Context?, cursor: Cursor?) {
        val suggestionText = view!!.findViewById<TextView>(android.R.id.text1)
        // Throws IllegalArgumentException if the cursor has no "content" column.
        suggestionText.text = cursor!!.getString(cursor.getColumnIndexOrThrow("content"))

        view.setOnClickListener {
            searchView!!.setQuery(suggestionText.text, true)
        }
    }

}
