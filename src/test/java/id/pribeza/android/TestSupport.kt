package id.pribeza.android

import android.Manifest
import android.accounts.Account
import android.accounts.AccountManager
import android.os.Looper

import id.pribeza.android.data.KajianModel
import id.pribeza.android.data.UserModel
import id.pribeza.android.data.source.PribeZaRepository

import io.reactivex.plugins.RxJavaPlugins

import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.TimeZone

import org.junit.Assert.assertEquals
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import stubserver.KajianServer

/**
 * One server replacement for the whole run; the app's address settings point at it before the app
 * reads them.
 */
object TestServer {
    val server: KajianServer by lazy {
        KajianServer.start().also {
            System.setProperty("pribeza.server.url", it.url)
            System.setProperty("pribeza.calendar.url", it.url)
        }
    }
}

/** Runs the main looper until the condition holds: answers arrive on RxJava's io threads. */
fun waitUntil(timeoutMillis: Long = 10000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMillis
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
    shadowOf(Looper.getMainLooper()).idle()
}

/** Registers a new user on the server replacement and logs in through the app's repository. */
fun registerAndLogin(email: String, password: String = "rahasia123", name: String = "Fulan"): UserModel {
    TestServer.server
    val repository = PribeZaRepository.getInstance()
    repository.postRegister(name, email, password, "Ikhwan").blockingFirst()
    return repository.postLogin(email, password).blockingFirst().result
}

/** FileProvider keeps each authority's roots for the whole run, but Robolectric gives every test new folders: call before a share. */
fun forgetFileProviderRoots() = (android.support.v4.content.FileProvider::class.java.getDeclaredField("sCache")
        .apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()

/** The user's reminders on the server replacement (the favorite tab's agenda). */
fun agenda(user: UserModel): List<KajianModel> =
        PribeZaRepository.getInstance().getReminder(user.userId, user.token).blockingFirst().results

/** A Google account on the device, and the permission to list it. */
fun googleAccountOnDevice(name: String) {
    val context = RuntimeEnvironment.getApplication()
    shadowOf(AccountManager.get(context)).addAccount(Account(name, "com.google"))
    shadowOf(context).grantPermissions(Manifest.permission.GET_ACCOUNTS)
}

/** The Calendar replacement holds the event with the kajian's name and start, Jakarta's time. */
fun assertEventFor(kajian: KajianModel, eventId: String) {
    val event = TestServer.server.calendarEvents.single { it["id"].asString == eventId }
    val day = LocalDate.parse(kajian.date, DateTimeFormatter.ofPattern("dd MMMM yyyy", Locale.ENGLISH))
    assertEquals(kajian.name, event["summary"].asString)
    assertEquals("${day}T${kajian.time}:00.000+07:00", event["start"].asJsonObject["dateTime"].asString)
}

/**
 * A phone set to Indonesian, outside Jakarta's zone, for each test: the kajian's time is still
 * Jakarta's, its month names English. The phone is put back as it was after the test.
 */
class PhoneOutsideJakarta : ExternalResource() {
    private lateinit var zone: TimeZone
    private lateinit var locale: Locale

    override fun before() {
        zone = TimeZone.getDefault()
        locale = Locale.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/London"))
        Locale.setDefault(Locale("in", "ID"))
    }

    override fun after() {
        TimeZone.setDefault(zone)
        Locale.setDefault(locale)
    }
}

/**
 * Lets the answers still on their way arrive after the screen is gone: one that reaches the gone
 * screen fails the test here (a throwing RxJava callback ends on RxJavaPlugins, which stops an app).
 */
fun letLateAnswersArrive() {
    val crashes = mutableListOf<Throwable>()
    RxJavaPlugins.setErrorHandler { crashes.add(it) }
    try {
        Thread.sleep(1000)
        shadowOf(Looper.getMainLooper()).idle()
    } finally {
        RxJavaPlugins.reset()
    }
    assertEquals(listOf<Throwable>(), crashes)
}
