/*
 * Checks under Robolectric that the main activity opens with four bottom navigation items and a
 * home fragment in its content container. It then waits until the home list has been filled from
 * the server replacement.
 */
package id.pribeza.android

import android.support.design.widget.BottomNavigationView
import android.support.v7.widget.RecyclerView

import id.pribeza.android.screen.home.HomeFragment
import id.pribeza.android.screen.main.MainActivity

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    @Before
    fun startServer() {
        // Reading the lazy server starts it once and sets the address properties before the
        // activity reads them.
        TestServer.server
    }

    @Test
    fun mainScreenShowsBottomNavigationAndHomeFeed() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        val navigation = activity.findViewById<BottomNavigationView>(R.id.bottomNavigationViewMainNavigation)
        assertEquals(4, navigation.menu.size())
        val home = activity.supportFragmentManager.findFragmentById(R.id.frameLayoutMainContainer)
        assertTrue(home is HomeFragment)
        // The wait needs at least two items. A list or adapter that is not there yet counts as
        // zero through the safe calls. The fragment and its view are forced non-null, so the wait
        // throws if either is missing.
        waitUntil { (home!!.view!!.findViewById<RecyclerView>(R.id.recyclerViewHome)?.adapter?.itemCount ?: 0) > 1 }
    }
}
