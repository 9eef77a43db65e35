package encoding

import events.EventRecord
import java.io.IOException
import java.io.OutputStream

/**
 * Writes an EventRecord to a stream.
 */
fun interface EventEncoder {
    @Throws(IOException::class)
    fun encode(stream: OutputStream, record: EventRecord)
}
