package id.pribeza.android

import android.os.Looper

import id.pribeza.android.data.UserModel
import id.pribeza.android.data.source.PribeZaRepository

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
