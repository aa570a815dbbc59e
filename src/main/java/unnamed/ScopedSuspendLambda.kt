/*
 * Every variant runs in one step: label 0 starts the body and sets label 1, and a later resume
 * returns the resumed value unchanged. The three captured fields mean something different in each
 * variant. Variant 5 uses the block, the clock and the scope; 6 uses the entry type, the data
 * source holder and the id; 7 uses the data source holder, the query and the RequestOptions.
 * Variants 6 and 7 call InstanceClient.get directly, so they block the calling thread and never
 * suspend.
 */
package unnamed

import day.vitayuzu.neodb.util.EntryType
import java.net.URLEncoder

// Suspend lambdas started with a fresh scope; `variant` selects the body: 5 runs a recomposition block, 6 fetches a
// catalog entry, 7 searches the catalog.
class ScopedSuspendLambda : SuspendLambda, Lambda2 {
    @JvmField
    var label: Int = 0

    @JvmField
    val variant: Int

    @JvmField
    val first: Any?

    @JvmField
    val second: Any?

    /** The third captured value, or for variant 5 the scope the block runs in. */
    @JvmField
    var third: Any?

    constructor(block: RecompositionBlock?, clock: FrameClock?, continuation: Continuation?, variant: Int) :
        this(block, clock, null, continuation, variant)

    constructor(firstValue: Any?, secondValue: Any?, thirdValue: Any?, continuation: Continuation?, variant: Int) :
        super(2, continuation) {
        this.variant = variant
        first = firstValue
        second = secondValue
        third = thirdValue
    }

    override fun create(continuation: Continuation?, value: Any?): Continuation? =
        ScopedSuspendLambda(first, second, if (variant == 5) value else third, continuation, variant)

    override fun invokeSuspend(result: Any?): Any? {
        Results.throwOnFailure(result)
        when (label) {
            0 -> {
                label = 1
                return when (variant) {
                    // The block's own return, a value or COROUTINE_SUSPENDED, is passed on as this
                    // step's result.
                    5 -> (first as RecompositionBlock).invoke(third, second, this)
                    // The data source holds the instance address.
                    6 -> {
                        // For example, EntryType.BOOK with id "3" requests /api/book/3.
                        val type = (first as EntryType).name.lowercase()
                        InstanceClient.get((second as SharedHolder).inner as String, "/api/$type/${third as String}")
                    }
                    else -> {
                        val options = third as RequestOptions?
                        val query = URLEncoder.encode(second as String? ?: "", Charsets.UTF_8)
                        val category = options?.category?.name?.lowercase() ?: ""
                        // For example, query "dune" with RequestOptions(EntryType.BOOK) gives
                        // /api/catalog/search?query=dune&category=book&page=1; null options give
                        // an empty category and page 1.
                        val path = "/api/catalog/search?query=$query&category=$category&page=${options?.page ?: 1}"
                        InstanceClient.get((first as SharedHolder).inner as String, path)
                    }
                }
            }
            1 -> return result
            else -> {
                Errors.illegalState("call to 'resume' before 'invoke' with coroutine")
                return null
            }
        }
    }
}
