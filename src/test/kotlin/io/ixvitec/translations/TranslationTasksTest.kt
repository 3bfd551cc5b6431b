/*
 * Runs the push, fetch and syncKeys task actions against a local HTTP server with project demo,
 * locales en, ro and de, base en, ro mapped to values-ro, read key R and write key W. It then
 * checks the server's in-memory values or the files written under the temp dir. Each test gets a
 * fresh temp dir, and the server is stopped after each test. project() points `server` at that
 * server before the per-test block runs, so a test can still override it.
 */
package io.ixvitec.translations

import groovy.json.JsonSlurper
import io.ixvitec.stubs.IxvitecServer
import io.ixvitec.translations.PushTranslationsTask.Companion.parseStrings
import java.io.File
import org.gradle.api.Project
import org.gradle.testfixtures.ProjectBuilder
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class TranslationTasksTest {
    @TempDir lateinit var dir: File
    private val server = IxvitecServer("demo", listOf("en", "ro", "de"), "en", mapOf("ro" to "values-ro"), "R", "W")

    @AfterEach
    fun stop() = server.stop()

    private fun project(configure: IxvitecExtension.() -> Unit = {}): Project {
        val p = ProjectBuilder.builder().withProjectDir(dir).build()
        p.pluginManager.apply("io.ixvitec.translations")
        p.extensions.getByType(IxvitecExtension::class.java).apply { server = this@TranslationTasksTest.server.url; configure() }
        return p
    }

    /**
     * Executes the task's actions directly, without Gradle's task graph, so dependencies such as
     * fetch on push are not run and each test runs only the task it names.
     */
    private fun Project.run(name: String) = tasks.getByName(name).let { t -> t.actions.forEach { it.execute(t) } }

    private fun res(path: String) = File(dir, "src/main/res/$path/strings.xml")

    /**
     * Wraps the fragment in a resources element and creates the missing folders, giving
     * src/main/res/<path>/strings.xml.
     */
    private fun strings(path: String, xml: String) = res(path).apply { parentFile.mkdirs() }.writeText("<resources>$xml</resources>")

    @Test
    fun `push trimite stringurile si plurals-urile fiecarei limbi, apoi translate completeaza restul`() {
        strings("values", """<string name="save">Save</string><plurals name="days"><item quantity="one">%d day</item><item quantity="other">%d days</item></plurals>""")
        strings("values-ro", """<string name="save">Salvează</string>""")
        project { writeToken = "W" }.run("pushTranslations")
        // The plural is sent flattened as name__quantity, so days becomes days__one and
        // days__other.
        assertEquals(mapOf("save" to "Save", "days__one" to "%d day", "days__other" to "%d days"), server.values["en"])
        // ro keeps its own "save", and the plural items absent from values-ro are filled by
        // translate as "[ro] " plus the en value; de has no folder, so all its values come from
        // translate.
        assertEquals(mapOf("save" to "Salvează", "days__one" to "[ro] %d day", "days__other" to "[ro] %d days"), server.values["ro"])
        assertEquals("[de] Save", server.values["de"]!!["save"])
    }

    @Test
    fun `fetch scrie bundle-urile in values, directorul mapat si values-l, plus configul runtime`() {
        // The "&" in every value checks that the written XML is escaped and that parseStrings
        // reads it back unchanged.
        server.values.forEach { (l, v) -> v["title"] = "Title & $l"; v["days__other"] = "%d $l" }
        project { readToken = "R"; runtimeServer = "https://rt.example" }.run("fetchTranslations")
        // de has no mapped folder, so its file is expected in values-de, while the base locale en
        // goes to plain values.
        for ((l, path) in listOf("en" to "values", "ro" to "values-ro", "de" to "values-de")) {
            assertEquals(server.values[l], parseStrings(res(path)))
        }
        val config = JsonSlurper().parse(File(dir, "src/main/assets/ixvitec_config.json"))
        // The runtime config records the slug, the read key and runtimeServer rather than the
        // server URL used by the build.
        assertEquals(mapOf("project" to "demo", "token" to "R", "server" to "https://rt.example"), config)
    }

    @Test
    fun `syncKeys sterge de pe server cheile scoase din strings xml`() {
        // Each locale starts with save, old and days__one; strings.xml keeps save and the one item
        // of days, so only "old" must disappear from every locale.
        server.values.values.forEach { it.putAll(mapOf("save" to "x", "old" to "y", "days__one" to "z")) }
        strings("values", """<string name="save">Save</string><plurals name="days"><item quantity="one">%d day</item></plurals>""")
        project { writeToken = "W" }.run("syncKeys")
        server.values.values.forEach { assertEquals(setOf("save", "days__one"), it.keys) }
    }

    @Test
    fun `fara cheie task-urile sunt sarite cu failSoft si cad fara el, fara server cad mereu`() {
        strings("values", """<string name="save">Save</string>""")
        for (task in listOf("pushTranslations", "fetchTranslations")) {
            // No key is set and the temp dir has no local.properties, so with the default failSoft
            // the task returns quietly, failSoft = false makes it throw, and an empty server fails
            // even with both keys set.
            project().run(task)
            assertThrows<RuntimeException> { project { failSoft = false }.run(task) }
            assertThrows<IllegalArgumentException> { project { server = ""; writeToken = "W"; readToken = "R" }.run(task) }
        }
        assertEquals(emptyMap<String, String>(), server.values["en"])
        // No task reached the point of writing the runtime config under src/main/assets.
        assertFalse(File(dir, "src/main/assets").exists())
    }

    @Test
    fun `cheile vin din local properties`() {
        // Keys come from local.properties: ixvitecWriteToken is used for push and ixvitecToken for
        // fetch.
        File(dir, "local.properties").writeText("ixvitecWriteToken=W\nixvitecToken=R\n")
        strings("values", """<string name="save">Save</string>""")
        val p = project()
        p.run("pushTranslations")
        assertEquals(mapOf("save" to "Save"), server.values["en"])
        p.run("fetchTranslations")
        // "[de] Save" exists only because the earlier push also triggered translate on the server.
        assertTrue(res("values-de").readText().contains("[de] Save"))
    }

    @Test
    fun `fetch refuza un director in afara resDir si cade la HTTP fara failSoft`() {
        val outside = assertThrows<RuntimeException> {
            // "../../ro" resolved against src/main/res points at src/ro, so fetch must refuse it
            // before writing anything there.
            project { readToken = "R"; failSoft = false; localeDirs = mapOf("ro" to "../../ro") }.run("fetchTranslations")
        }
        assertTrue(outside.message!!.contains("în afara"))
        assertFalse(File(dir, "src/ro").exists())
        assertThrows<RuntimeException> {
            // The server rejects a key other than R or W, and with failSoft off that rejection
            // must fail the task.
            project { readToken = "gresit"; project = "demo"; locales = listOf("en"); failSoft = false }.run("fetchTranslations")
        }
    }
}
