// Stand-in for the HTTP server's content negotiation: serializes a flow as a JSON array into a byte channel.
package unnamed

import kotlinx.serialization.json.Json
import kotlinx.serialization.serializer
import java.nio.charset.Charset
import kotlin.reflect.KType

// The type of the elements to serialize.
class TypeInfo(@JvmField val type: KType)

class SerializationConverter(@JvmField val json: Json) {
    companion object {
        // Writes a JSON array, each element encoded as it arrives, then flushes.
        fun serializeTo(
            converter: SerializationConverter?,
            flow: Flow,
            typeInfo: TypeInfo,
            charset: Charset?,
            output: OutputChannel?,
            continuation: Continuation
        ): Any? = bridge(continuation) {
            val encoding = charset ?: Charsets.UTF_8
            // Looks up the serializer without the Json's serializers module, so contextual
            // serializers registered there go unused, unlike Ktor.
            val serializer = serializer(typeInfo.type)
            fun write(text: String) = text.toByteArray(encoding).let { output!!.write(it, 0, it.size) }
            write("[")
            var first = true
            flow.collect {
                if (!first) write(",")
                first = false
                write(converter!!.json.encodeToString(serializer, it))
            }
            write("]")
            output!!.flush()
        }
    }
}
