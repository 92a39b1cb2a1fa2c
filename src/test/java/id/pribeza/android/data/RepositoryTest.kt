/*
 * Calls the repository directly against the server replacement, blocking on the first item of each
 * stream. It covers paging the home feed by city, searching by ustadz with distances, and logging
 * in with a right and a wrong password.
 */
package id.pribeza.android.data

import id.pribeza.android.TestServer
import id.pribeza.android.data.source.PribeZaRepository
import id.pribeza.android.registerAndLogin

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

import org.robolectric.RobolectricTestRunner

/** The app's data layer (Retrofit contract and models) against the server replacement. */
@RunWith(RobolectricTestRunner::class)
class RepositoryTest {

    private lateinit var repository: PribeZaRepository

    @Before
    fun setUp() {
        TestServer.server
        repository = PribeZaRepository.getInstance()
    }

    @Test
    fun homeFeedPagesThroughTheChosenCity() {
        // The arguments are the city, a page size of 5 and page 1. Page 1 names 2 as its next
        // page, and page 2 names 0, so the city holds between 6 and 10 items. The nearest list
        // never repeats the chosen city.
        val first = repository.getHome("Kota Bandung", 5, 1).blockingFirst()
        assertEquals(200, first.statusCode)
        assertEquals("Kota Bandung", first.city)
        assertEquals(5, first.results.size)
        assertTrue(first.results.all { it.city == "Kota Bandung" })
        assertTrue(first.resultsNearest.none { it.city == "Kota Bandung" })
        assertEquals(2, first.nextPage)

        val last = repository.getHome("Kota Bandung", 5, first.nextPage).blockingFirst()
        assertEquals(0, last.nextPage)
        // No item on the last page may also appear on the first.
        assertTrue(last.results.none { item -> first.results.any { it.id == item.id } })
    }

    @Test
    fun searchByUstadzMatchesAndSortsByDistance() {
        val result = repository.postSearchByUstadz(-6.9175, 107.6191, "abdullah", "true", 1).blockingFirst()
        assertEquals(200, result.statusCode)
        assertTrue(result.results.isNotEmpty())
        assertTrue(result.results.all { kajian -> kajian.ustadz.any { it.name.contains("Abdullah") } })
        // The distances are compared with a sorted copy of themselves, which proves they arrive in
        // ascending order.
        assertEquals(result.results.map { it.distance }.sorted(), result.results.map { it.distance })
    }

    @Test
    fun loginGivesTheUserAndRefusesAWrongPassword() {
        val user = registerAndLogin("repository@example.com")
        assertEquals("repository@example.com", user.email)
        assertTrue(user.token.isNotEmpty())

        // A wrong password still gives an answer rather than a stream error, with a status other
        // than 200 and a message.
        val refused = repository.postLogin("repository@example.com", "salah").blockingFirst()
        assertNotEquals(200, refused.statusCode)
        assertTrue(refused.message.isNotEmpty())
    }
}
