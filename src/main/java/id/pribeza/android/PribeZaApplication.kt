/*
 * Application subclass that sets up Joda-Time and the Google Analytics instance in onCreate, then
 * builds one Tracker on first request and reuses it.
 */
package id.pribeza.android

import android.app.Application
import com.google.android.gms.analytics.GoogleAnalytics
import com.google.android.gms.analytics.Tracker
import net.danlew.android.joda.JodaTimeAndroid

class PribeZaApplication : Application() {

    private var sAnalytics: GoogleAnalytics? = null
    private var sTracker: Tracker? = null

    override fun onCreate() {
        super.onCreate()
        JodaTimeAndroid.init(this)
        sAnalytics = GoogleAnalytics.getInstance(this)
    }

    @Synchronized
    fun getDefaultTracker(): Tracker {
        // This needs onCreate to have run first, since sAnalytics stays null until then and so
        // would the tracker.
        if (sTracker == null) sTracker = sAnalytics?.newTracker(R.xml.global_tracker)
        return sTracker!!
    }
}
