/*
 * Extension that inflates a layout resource with the ViewGroup's own context and, by default,
 * leaves the view unattached.
 */
package id.pribeza.android

import android.support.annotation.LayoutRes
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

fun ViewGroup.inflate(@LayoutRes layoutRes: Int, attachToRoot: Boolean = false): View {
    // Passing this as parent still gives the inflated root its layout params.
    val view = LayoutInflater.from(context).inflate(layoutRes, this, attachToRoot)

    return view
}
