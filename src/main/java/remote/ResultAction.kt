package remote

/**
 * The action that a successful task hands on; whoever makes the task supplies it.
 */
fun interface ResultAction {
    fun perform()
}
