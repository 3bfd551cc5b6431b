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
        val assemble = p.tasks.register("assembleRelease").get()
        val lint = p.tasks.register("lint").get()
        assertEquals(setOf(fetch, push), assemble.taskDependencies.getDependencies(assemble))
        assertEquals(setOf(push), fetch.taskDependencies.getDependencies(fetch))
        assertEquals(emptySet<Any>(), lint.taskDependencies.getDependencies(lint))
    }

    @Test
    fun `runtime-ul intra ca implementation in biblioteci si runtimeOnly in aplicatii`() {
        val runtime = listOf("kred.ixvitec:translations-runtime:1.0.1")
        for ((id, configuration) in listOf("com.android.library" to "implementation", "com.android.application" to "runtimeOnly")) {
            val p = applied().also { it.pluginManager.apply(id) }
            for (c in listOf("implementation", "runtimeOnly")) {
                val deps = p.configurations.getByName(c).dependencies.map { "${it.group}:${it.name}:${it.version}" }
                assertEquals(if (c == configuration) runtime else emptyList<String>(), deps, "$id / $c")
            }
        }
    }
}
