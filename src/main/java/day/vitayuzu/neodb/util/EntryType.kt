package day.vitayuzu.neodb.util

// The catalog's categories.
enum class EntryType { BOOK, MOVIE, TV, MUSIC, GAME, PODCAST, PERFORMANCE }
