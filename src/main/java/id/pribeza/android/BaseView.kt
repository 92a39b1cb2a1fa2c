/*
 * View contract whose single member returns an Android Context from the view.
 */
package id.pribeza.android

import android.content.Context

interface BaseView {

    fun getContextFromView(): Context
}
