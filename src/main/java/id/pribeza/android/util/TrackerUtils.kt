/*
 * Declares the TrackerUtils singleton object, which has no members.
 */
package id.pribeza.android.util

object TrackerUtils {

}
