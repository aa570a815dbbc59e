/*
 * invoke requires a non-null source, otherwise NullPointerException.
 */
package unnamed

// Reads the source's value for a snapshot flow.
class ProducerLambda(@JvmField val source: StateSource?, @JvmField val variant: Int) : Lambda0 {
    override fun invoke(): Any? = source!!.getValue()
}
