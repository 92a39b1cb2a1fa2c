/*
 * Hosts the app's bottom-navigation tabs, swapping one fragment at a time into a single container.
 * onCreate logs a screen view, shows Home on a fresh start, and can jump to the login choices when
 * launched with a dialog extra. Only after that does it register this activity as the tab
 * listener. From then on, tab taps go through onNavigationItemSelected, which resets the tab
 * icons, highlights the chosen one and shows its fragment. A login started from the Profile tab
 * comes back through onActivityResult.
 */
package id.pribeza.android.screen.main

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.design.widget.BottomNavigationView
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem

import com.google.android.gms.analytics.HitBuilders

import id.pribeza.android.PribeZaApplication
import id.pribeza.android.R
import id.pribeza.android.screen.authentication.login.LoginActivity
import id.pribeza.android.screen.authentication.login_choices.LoginChoicesFragment
import id.pribeza.android.screen.favorite.FavoriteFragment
import id.pribeza.android.screen.home.HomeFragment
import id.pribeza.android.screen.profile.ProfileFragment
import id.pribeza.android.screen.search.search_filter.SearchFilterFragment
import id.pribeza.android.shared.custom_view.BottomNavigationViewEx
import id.pribeza.android.util.AppConstant
import id.pribeza.android.util.SessionUtils

import kotlinx.android.synthetic.main.activity_main.*

class MainActivity : AppCompatActivity(),
                     BottomNavigationView.OnNavigationItemSelectedListener
{
    override fun onCreate(savedInstanceState: Bundle?)
    {
        // The tracker is read from the application before super.onCreate, so it does not depend on
        // the layout.
        val tracker = (this.application as PribeZaApplication).getDefaultTracker()
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        tracker.setScreenName("main page")
        tracker.send(HitBuilders.ScreenViewBuilder().build())

        // Only on a fresh start; after recreation the fragment manager restores the fragment that
        // was shown before.
        if (savedInstanceState == null)
        {
            showFragment(HomeFragment.newInstance())
            bottomNavigationViewMainNavigation.menu.findItem(R.id.menuMainHome)
                .icon = ContextCompat.getDrawable(this, R.drawable.ic_home_black_24dp)
        }

        // A "from-dialog-data" string extra whose value equals its own key opens the login choices
        // on the Profile tab, replacing the Home fragment shown just above.
        if(intent.extras != null) {
            val data = intent.extras.getString("from-dialog-data", null)
            if (data != null && data == "from-dialog-data") {
                showFragment(LoginChoicesFragment.newInstance())
                // The tab listener is registered only later in setupBottomNavigationView, so this
                // selection does not go through onNavigationItemSelected; that is why the icons
                // are swapped by hand below.
                getBottomNavigationView().selectedItemId = R.id.menuMainProfile
                bottomNavigationViewMainNavigation.menu.findItem(R.id.menuMainHome)
                    .icon = ContextCompat.getDrawable(this, R.drawable.ic_home_border_black_24dp)
                bottomNavigationViewMainNavigation.menu.findItem(R.id.menuMainProfile)
                    .icon = ContextCompat.getDrawable(this, R.drawable.ic_person_black_24dp)
            }
        }

        // Must run after the selection above, or that selection would also trigger
        // onNavigationItemSelected and its fragment logic.
        setupBottomNavigationView()
    }

    // A login started from the Profile tab (REQUEST_AUTHENTICATION) that succeeds shows the profile.
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)
    {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == AppConstant.RequestCode.REQUEST_AUTHENTICATION && resultCode == Activity.RESULT_OK) showFragment(ProfileFragment.newInstance())
    }

    // Keep the app running in the background instead of closing the main screen
    override fun onBackPressed()
    {
        moveTaskToBack(true)
    }

    // Home and Profile switch between filled and outline drawables here; Search and Favorite get
    // the same drawable whether or not they are selected.
    override fun onNavigationItemSelected(item: MenuItem): Boolean
    {
        bottomNavigationViewMainNavigation.menu.findItem(R.id.menuMainHome)
            .icon = ContextCompat.getDrawable(this, R.drawable.ic_home_border_black_24dp)
        bottomNavigationViewMainNavigation.menu.findItem(R.id.menuMainSearch)
            .icon = ContextCompat.getDrawable(this, R.drawable.ic_search_black_24dp)
        bottomNavigationViewMainNavigation.menu.findItem(R.id.menuMainFavorite)
            .icon = ContextCompat.getDrawable(this, R.drawable.ic_notifications_black_24dp)
        bottomNavigationViewMainNavigation.menu.findItem(R.id.menuMainProfile)
            .icon = ContextCompat.getDrawable(this, R.drawable.ic_person_border_black_24dp)

        when (item.itemId)
        {
            R.id.menuMainFavorite -> {
                item.icon = ContextCompat.getDrawable(this, R.drawable.ic_notifications_black_24dp)
                showFragment(FavoriteFragment.newInstance())
            }
            R.id.menuMainHome     -> {
                item.icon = ContextCompat.getDrawable(this, R.drawable.ic_home_black_24dp)
                showFragment(HomeFragment.newInstance())
            }
            R.id.menuMainProfile  -> {
                item.icon = ContextCompat.getDrawable(this, R.drawable.ic_person_black_24dp)
                when (SessionUtils.isLoggedIn(this@MainActivity)) {
                    true  -> showFragment(ProfileFragment.newInstance())
                    // When not logged in, no fragment is shown: the previous one stays while
                    // LoginActivity opens with request code REQUEST_AUTHENTICATION, whose success
                    // onActivityResult answers with the profile.
                    false -> startActivityForResult(Intent(this, LoginActivity::class.java), AppConstant.RequestCode.REQUEST_AUTHENTICATION)
                }
            }
            R.id.menuMainSearch   -> showFragment(SearchFilterFragment.newInstance())
        }

        // Returning true marks the tapped item as selected in every branch, including Profile
        // while the login screen is opening.
        return true
    }

    // Exposes the typed navigation view so the selected tab can be changed in code, as onCreate
    // does.
    fun getBottomNavigationView() : BottomNavigationViewEx = bottomNavigationViewMainNavigation

    // Turns off animation, shifting and item labels, and registers the listener last.
    private fun setupBottomNavigationView()
    {
        bottomNavigationViewMainNavigation.enableAnimation(false)
        bottomNavigationViewMainNavigation.enableShiftingMode(false)
        bottomNavigationViewMainNavigation.enableItemShiftingMode(false)
        bottomNavigationViewMainNavigation.setTextVisibility(false)
        bottomNavigationViewMainNavigation.setOnNavigationItemSelectedListener(this)
    }

    // Replaces whatever sits in the container, without adding to the back stack, so Back never
    // returns to an earlier tab.
    fun showFragment(fragment: Fragment)
    {
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.frameLayoutMainContainer, fragment)
            .commit()
    }
}
