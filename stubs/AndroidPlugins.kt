// Stand-in pentru Android Gradle plugin (host-ul nu se reconstruiește aici): id-urile
// com.android.application și com.android.library aplică `java-library`, ca să existe
// configurația `implementation`, și înregistrează preBuild și assembleDebug.
package io.ixvitec.stubs

import org.gradle.api.Plugin
import org.gradle.api.Project

abstract class AndroidStandIn : Plugin<Project> {
    override fun apply(project: Project) {
        project.pluginManager.apply("java-library")
        project.tasks.register("preBuild")
        project.tasks.register("assembleDebug") { dependsOn("preBuild") }
    }
}

// Două clase: cu una singură, withId("com.android.library") s-ar declanșa și pentru o aplicație.
class AndroidApplicationPlugin : AndroidStandIn()
class AndroidLibraryPlugin : AndroidStandIn()
