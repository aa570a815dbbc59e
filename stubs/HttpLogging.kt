// Stand-in for the HTTP client's logging plugin: collects a request's log and hands it to the output once.
package unnamed

class HttpLogger(private val output: (String) -> Unit) {
    private val requestLog = StringBuilder()
    private var closed = false

    fun log(text: String) {
        requestLog.append(text).append('\n')
    }

    fun closeRequestLog() {
        if (closed) return
        closed = true
        output(requestLog.toString())
    }
}
