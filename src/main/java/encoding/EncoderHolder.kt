package encoding

import org.json.JSONObject

/**
 * Holds the one encoder: it writes a record as one UTF-8 JSON object of its name and fields.
 */
object EncoderHolder {
    val encoder = EventEncoder { stream, record ->
        val json = JSONObject().put("name", record.name).put("fields", JSONObject(record.fields))
        stream.write(json.toString().toByteArray(Charsets.UTF_8))
    }
}
