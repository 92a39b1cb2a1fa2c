/*
 * Shows a dialog with a poster, a title, a body text and a feature icon, and leads the user to the
 * login choices screen when start is pressed. The four strings enter through newInstance, live in
 * the fragment arguments, are read back in onViewCreated and passed to bind, which fills the views
 * and wires the close and start buttons. Build it only through newInstance, since onViewCreated
 * asserts every argument is present.
 */
package id.pribeza.android.shared.dialog

import android.content.Intent
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.v4.app.DialogFragment
import android.support.v7.widget.AppCompatImageView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import com.bumptech.glide.Glide

import id.pribeza.android.R
import id.pribeza.android.screen.authentication.login_choices.LoginChoicesFragment
import id.pribeza.android.screen.main.MainActivity
import id.pribeza.android.util.AppConstant
import id.pribeza.android.util.ViewUtils

class GetStartedDialog: DialogFragment() {

    companion object {
        /**
         * Arguments are restored when the system recreates the fragment, so the four values
         * outlive that; poster is a path appended to the kajian image base, not a full address.
         */
        fun newInstance(from: String, poster: String, title: String, content: String): GetStartedDialog {
            val fragment = GetStartedDialog()
            val bundle = Bundle()
            bundle.putString(AppConstant.IntentData.FROM_WHICH_FEATURE_DATA, from)
            bundle.putString(AppConstant.IntentData.POSTER_DATA, poster)
            bundle.putString(AppConstant.IntentData.TITLE_DATA, title)
            bundle.putString(AppConstant.IntentData.CONTENT_DATA, content)
            fragment.arguments = bundle

            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_get_started, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Each !! throws NullPointerException here when a key is missing.
        val fromWhichFeature: String = arguments!!.getString(AppConstant.IntentData.FROM_WHICH_FEATURE_DATA)!!
        val posterUrl: String = arguments!!.getString(AppConstant.IntentData.POSTER_DATA)!!
        val title: String = arguments!!.getString(AppConstant.IntentData.TITLE_DATA)!!
        val content: String = arguments!!.getString(AppConstant.IntentData.CONTENT_DATA)!!

        bind(view, fromWhichFeature, posterUrl, title, content)
    }

    private fun bind(view: View, fromWhichFeature: String, featurePosterUrl: String, title: String, content: String) {
        // Plain concatenation: a poster of "a.jpg" loads BASE_IMAGE_KAJIAN_URL immediately
        // followed by "a.jpg", with no slash added.
        Glide.with(view.context)
            .load("${AppConstant.URL.BASE_IMAGE_KAJIAN_URL}$featurePosterUrl")
            .apply(ViewUtils.getGlideDefaultRequestOptions())
            .into(view!!.findViewById<ImageView>(R.id.imageViewKajianLargePoster))

        // Only "reminder" and "favorite" change the icon; any other value keeps the one from the
        // layout.
        when (fromWhichFeature) {
            "reminder" -> {
                view!!.findViewById<FloatingActionButton>(R.id.floatingActionButtonGetStartedIcon)
                    .setImageResource(R.drawable.ic_notifications_black_24dp)
            }
            "favorite" -> {
                view!!.findViewById<FloatingActionButton>(R.id.floatingActionButtonGetStartedIcon)
                    .setImageResource(R.drawable.ic_favorite_black_24dp)
            }
        }

        view!!.findViewById<TextView>(R.id.textViewGetStartedTitle)
            .text = title

        view!!.findViewById<TextView>(R.id.textViewGetStartedContent)
            .text = content

        view!!.findViewById<AppCompatImageView>(R.id.imageViewGetStartedClose)
            .setOnClickListener {
                dialog!!.dismiss()
            }

        view!!.findViewById<Button>(R.id.buttonGetStartedStart)
            .setOnClickListener {
                dialog!!.dismiss()
                // The dialog is dismissed before either branch. Outside MainActivity, a new
                // MainActivity starts with an extra whose value equals its key, FROM_DIALOG_DATA;
                // inside it, the profile tab is selected and the login choices fragment is shown.
                if (activity !is MainActivity) {
                    val intent = Intent(activity, MainActivity::class.java)
                    intent.putExtra(AppConstant.IntentData.FROM_DIALOG_DATA, AppConstant.IntentData.FROM_DIALOG_DATA)
                    startActivity(intent)
                } else {
                    (activity as MainActivity).getBottomNavigationView().selectedItemId = R.id.menuMainProfile
                    (activity as MainActivity).showFragment(LoginChoicesFragment.newInstance())
                }
            }
    }
}
