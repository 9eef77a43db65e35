package events

/**
 * An event to send: its name and its fields.
 */
data class EventRecord(val name: String, val fields: Map<String, Any?>)
