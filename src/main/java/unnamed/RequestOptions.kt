package unnamed

import day.vitayuzu.neodb.util.EntryType

// Options of a catalog search: the category to search in (all when null) and the page.
data class RequestOptions(val category: EntryType? = null, val page: Int = 1)
