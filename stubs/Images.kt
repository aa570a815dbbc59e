// Stand-in for the image loader: its interceptor chain and an engine that loads a request's file; decoding is not rebuilt.
package unnamed

import java.io.File

class ImageRequest(@JvmField val data: Any?)

data class Size(val width: Int, val height: Int)

interface ImageResult {
    val request: ImageRequest?
}

class SuccessResult(override val request: ImageRequest?, @JvmField val bytes: ByteArray) : ImageResult

class ErrorResult(override val request: ImageRequest?, @JvmField val throwable: Throwable) : ImageResult

// Told when the engine's load of a request starts and ends.
interface EventListener {
    fun loadStart(request: ImageRequest?) {}

    fun loadEnd(request: ImageRequest?, result: ImageResult) {}
}

fun interface Interceptor {
    suspend fun intercept(chain: InterceptorChain): Any?
}

class InterceptorChain(
    @JvmField val initialRequest: ImageRequest?,
    @JvmField val interceptors: List<Interceptor>,
    @JvmField val index: Int,
    @JvmField val request: ImageRequest?,
    @JvmField val size: Size?,
    @JvmField val eventListener: EventListener?,
    @JvmField val isPlaceholderCached: Boolean
) {
    // Hands the chain, moved on to the next index and carrying the given request, to the interceptor at this index.
    suspend fun proceed(request: ImageRequest?): Any? = interceptors[index].intercept(
        InterceptorChain(initialRequest, interceptors, index + 1, request, size, eventListener, isPlaceholderCached)
    )

    fun proceed(continuation: Continuation): Any? = bridge(continuation) { proceed(request) }
}

class ImageLoaderImpl(interceptors: List<Interceptor>) {
    class Components(@JvmField val interceptors: List<Interceptor>)

    // The caller's interceptors followed by the engine, which loads the request's file.
    @JvmField
    val components = Components(interceptors + Interceptor { chain ->
        chain.eventListener?.loadStart(chain.request)
        val result = try {
            // Only File data loads here; any other data fails the cast and becomes an ErrorResult,
            // whereas Coil also fetches URLs, URIs and resources.
            SuccessResult(chain.request, (chain.request!!.data as File).readBytes())
        } catch (e: Exception) {
            ErrorResult(chain.request, e)
        }
        chain.eventListener?.loadEnd(chain.request, result)
        result
    })
}
