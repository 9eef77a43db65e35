package transform

/**
 * Turns an input into an output.
 */
interface Transformer {
    fun apply(input: Any?): Any?
}
