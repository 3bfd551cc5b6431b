/*
 * Checks what applying the plugin id to an empty ProjectBuilder project sets up: the
 * `translations` extension and its type, the three tasks in group ixvitec, which build tasks are
 * made to depend on fetch and push, and the runtime dependency added for Android modules. Each
 * test calls applied() for a fresh project, so no state is shared between tests.
 */
package io.ixvitec.translations

import org.gradle.api.Project
import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class IxvitecPluginTest {
    private fun applied(): Project =
        ProjectBuilder.builder().build().also { it.pluginManager.apply("io.ixvitec.translations") }

    @Test
    fun `id-ul creeaza extensia si task-urile in grupul ixvitec`() {
        val p = applied()
        assertTrue(p.extensions.getByName("translations") is IxvitecExtension)
        for (name in listOf("pushTranslations", "fetchTranslations", "syncKeys")) {
            assertEquals("ixvitec", p.tasks.getByName(name).group)
        }
        assertTrue(p.tasks.getByName("syncKeys") is SyncKeysTask)
    }

    @Test
    fun `build-urile depind de fetch si push, si cele inregistrate mai tarziu`() {
        val p = applied()
        val push = p.tasks.getByName("pushTranslations")
        val fetch = p.tasks.getByName("fetchTranslations")
        // assembleRelease and lint are registered only after the plugin is applied, so the
        // dependencies asserted below must be added by a rule that also reacts to tasks created
        // later.
        val assemble = p.tasks.register("assembleRelease").get()
        val lint = p.tasks.register("lint").get()
        assertEquals(setOf(fetch, push), assemble.taskDependencies.getDependencies(assemble))
        // Fetch depends on push, so a build that runs fetch pushes first; lint gets no dependency
        // at all.
        assertEquals(setOf(push), fetch.taskDependencies.getDependencies(fetch))
        assertEquals(emptySet<Any>(), lint.taskDependencies.getDependencies(lint))
    }

    @Test
    fun `runtime-ul intra ca implementation in biblioteci si aplicatii, deci si la compilare`() {
        val runtime = listOf("kred.ixvitec:translations-runtime:1.0.1")
        for (id in listOf("com.android.library", "com.android.application")) {
            // The Android id is applied after the translations plugin, so the runtime dependency
            // has to be added when that id shows up, not when the plugin is applied.
            val p = applied().also { it.pluginManager.apply(id) }
            for (c in listOf("compileClasspath", "runtimeClasspath")) {
                val deps = p.configurations.getByName(c).allDependencies.map { "${it.group}:${it.name}:${it.version}" }
                // Comparing whole lists means each classpath holds exactly that one dependency at
                // that version, reached through implementation.
                assertEquals(runtime, deps, "$id / $c")
            }
        }
    }
}
