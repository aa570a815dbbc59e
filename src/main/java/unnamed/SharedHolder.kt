package unnamed

// Holds a shared object and the context its work runs in: the input manager over a view, the catalog repository
// over its data source, and the data source over the instance address and its dispatcher.
class SharedHolder(@JvmField val inner: Any?, @JvmField val context: Any? = null)
