package id.pribeza.android.data

/**
 * Holds an Int icon value beside display text, with no JSON key mapping.
 */
data class SearchFilterModel(
    val icon: Int,
    val text: String
)
