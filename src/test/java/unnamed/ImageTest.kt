/*
 * Runs the image load job (variant 13) through ImageLoaderImpl with a given interceptor list, a
 * fixed size and a listener that logs start and end. The files live in a fresh temp directory:
 * first.png holds bytes 1, 2 and second.png holds byte 3.
 */
package unnamed

import kotlinx.coroutines.runBlocking
import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertIs

class ImageTest {
    private val dir = Files.createTempDirectory("images").toFile()
    private val first = File(dir, "first.png").apply { writeBytes(byteArrayOf(1, 2)) }
    private val second = File(dir, "second.png").apply { writeBytes(byteArrayOf(3)) }
    private val events = ArrayList<String>()
    private val listener = object : EventListener {
        override fun loadStart(request: ImageRequest?) {
            events.add("start")
        }

        override fun loadEnd(request: ImageRequest?, result: ImageResult) {
            events.add("end")
        }
    }

    private fun load(file: File, vararg interceptors: Interceptor) = runBlocking {
        // The listener sees loadStart, then loadEnd, for one load, and the job's result is an
        // ImageResult: a SuccessResult with the file's bytes or an ErrorResult.
        val job = SuspendStateMachine(ImageRequest(file), ImageLoaderImpl(interceptors.toList()), Size(8, 8), listener, null, null, 13)
        callLambda(job, null)
    }

    @Test
    fun engineLoadsRequestedFile() {
        assertContentEquals(byteArrayOf(1, 2), assertIs<SuccessResult>(load(first)).bytes)
        assertEquals(listOf("start", "end"), events)
    }

    @Test
    fun interceptorCanSwapRequest() {
        // The interceptor proceeds with a different request, so the bytes come from second.png
        // even though first.png was requested.
        val result = load(first, Interceptor { it.proceed(ImageRequest(second)) })
        assertContentEquals(byteArrayOf(3), assertIs<SuccessResult>(result).bytes)
    }

    @Test
    fun missingFileGivesErrorResult() {
        // A missing file yields an ErrorResult rather than an exception.
        assertIs<ErrorResult>(load(File(dir, "missing.png")))
    }
}
