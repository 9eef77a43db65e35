// Stand-in for the installations service, which is not rebuilt here: each call gives a new
// installation id.
package com.google.firebase.installations

import components.DependencyContainer
import java.util.UUID

/**
 * Registers the installations component.
 */
object FirebaseInstallationsRegistrar {
    fun createInstallations(container: DependencyContainer): Any = UUID.randomUUID().toString()
}
