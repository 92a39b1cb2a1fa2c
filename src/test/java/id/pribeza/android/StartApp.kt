/*
 * Runs the whole app once outside a normal test run. A main method drives JUnit over one
 * Robolectric test, which grants location permissions, sets a last known GPS fix and launches the
 * activity the manifest names as launcher. It then follows the activity that one starts, waits for
 * the home list, and lays out, prints and draws the resulting window. The process exits with 0
 * only when that test passed, so a calling script can tell a failed start.
 */
package id.pribeza.android

import android.Manifest
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith

import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

import java.io.File
import java.io.FileOutputStream

import kotlin.system.exitProcess

/**
 * The README's start command (not a test): starts the server replacement, then the app from its
 * launcher under Robolectric with a device location, and shows the main screen it opens: its texts
 * printed, its picture in target/screen.png.
 */
object StartApp {

    @JvmStatic
    fun main(args: Array<String>) {
        // The test goes through JUnitCore so that RobolectricTestRunner builds the Android
        // environment described by the annotations on AppRun.
        val result = JUnitCore.runClasses(AppRun::class.java)
        result.failures.forEach { println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}

/**
 * Native graphics mode makes draw produce real pixels. The qualifiers fix a 360 by 720 dp screen
 * at hdpi, which sets the size of the saved picture.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-hdpi")
class AppRun {

    @Test
    fun run() {
        println("Server replacement: " + TestServer.server.url)
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val fix = Location(LocationManager.GPS_PROVIDER)
        fix.latitude = -6.9175
        fix.longitude = 107.6191
        fix.time = System.currentTimeMillis()
        // Both permissions and this fix are put in place before the launch, so the app finds them
        // as soon as it starts.
        shadowOf(app.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix)

        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val splash = Robolectric.buildActivity(Class.forName(launch.component!!.className).asSubclass(Activity::class.java), launch).setup().get()
        var next: android.content.Intent? = null
        // The next activity is taken from the intents the launcher activity started. waitUntil
        // idles the main looper until one exists, in case the launcher activity starts it from
        // posted work.
        waitUntil { next = shadowOf(splash).nextStartedActivity; next != null }
        val main = Robolectric.buildActivity(Class.forName(next!!.component!!.className).asSubclass(Activity::class.java), next).setup().get()
        val recycler = main.findViewById<android.support.v7.widget.RecyclerView>(R.id.recyclerViewHome)
        // This wait allows 20 seconds instead of the default 10. A missing list or adapter counts
        // as zero, and more than one item means the feed arrived.
        waitUntil(20000) { (recycler?.adapter?.itemCount ?: 0) > 1 }

        val decor = main.window.decorView
        // The decor view is measured and laid out at its current size so every child has bounds
        // before its texts are printed and it is drawn.
        decor.measure(View.MeasureSpec.makeMeasureSpec(decor.width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(decor.height, View.MeasureSpec.EXACTLY))
        decor.layout(0, 0, decor.width, decor.height)
        printTexts(decor)
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        val picture = File("target/screen.png")
        FileOutputStream(picture).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Picture of the screen: " + picture.absolutePath)
    }

    private fun printTexts(view: View) {
        // A view that is not visible is left out together with its whole subtree, so only texts
        // shown on screen are printed. Blank texts are skipped as well.
        if (view.visibility != View.VISIBLE) return
        if (view is TextView && view.text.isNotBlank()) println(view.text)
        if (view is ViewGroup) (0 until view.childCount).forEach { printTexts(view.getChildAt(it)) }
    }
}
