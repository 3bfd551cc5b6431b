/*
 * Creates the `translations` extension and adds the runtime library as an `implementation`
 * dependency to Android library or application modules. It registers the push, fetch and syncKeys
 * tasks, makes fetch depend on push, and hooks fetch and push in front of Android build tasks.
 */
package io.ixvitec.translations

import org.gradle.api.Plugin
import org.gradle.api.Project

class IxvitecPlugin : Plugin<Project> {
    override fun apply(project: Project) {
        project.extensions.create("translations", IxvitecExtension::class.java)
        val runtimeDep = "kred.ixvitec:translations-runtime:1.0.1"

        // Runtime-ul se adaugă automat ca dependență în modulele Android.
        project.plugins.withId("com.android.library") { project.dependencies.add("implementation", runtimeDep) }
        project.plugins.withId("com.android.application") { project.dependencies.add("implementation", runtimeDep) }

        val push = project.tasks.register("pushTranslations", PushTranslationsTask::class.java)
        val fetch = project.tasks.register("fetchTranslations", FetchTranslationsTask::class.java)
        project.tasks.register("syncKeys", SyncKeysTask::class.java)

        // fetch rulează după push
        fetch.configure { dependsOn(push) }

        // build-urile rulează întâi fetch + push
        project.tasks.configureEach {
            val n = name
            // Because configureEach also applies to tasks created later, every variant task
            // matched by these prefixes gets the dependency, for example assembleDebug or
            // installRelease.
            if (n == "preBuild" || n.startsWith("assemble") || n.startsWith("bundle") || n.startsWith("install")) {
                dependsOn(fetch, push)
            }
        }
    }
}
