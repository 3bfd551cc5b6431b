/*
 * Sends each locale's Android string resources to the server as a flat key map, then asks the
 * server to run automatic translation. run gets its target from writeTarget, which takes the token
 * and the project settings from the extension and fills any gaps from a manifest fetched from the
 * server. For each locale it merges one or more resource directories with parseStrings and posts
 * the result with postJson. Failed requests are only logged as warnings, so the build continues.
 * Only a blank server, or a missing token while failSoft is off, throws.
 */
package io.ixvitec.translations

import groovy.json.JsonOutput
import groovy.json.JsonSlurper
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.util.Properties
import javax.xml.parsers.DocumentBuilderFactory
import org.gradle.api.DefaultTask
import org.gradle.api.Task
import org.gradle.api.tasks.TaskAction
import org.gradle.work.DisableCachingByDefault
import org.w3c.dom.Element

/**
 * PUSH: trimite valorile din strings.xml al fiecărei limbi către Ixvitec, apoi cere
 * traducerea automată pe server. Trimite `values` plat
 * `{"key": "Zi", "key__one": "zi", "key__other":"zile"}`.
 *
 * Cheia WRITE: `writeToken` / env IXVITEC_WRITE_TOKEN / proprietatea `ixvitecWriteToken` /
 * local.properties `ixvitecWriteToken`. Fail-soft dacă lipsește și `failSoft` e activ.
 */
@DisableCachingByDefault(because = "face IO de rețea (push în Ixvitec + translate)")
open class PushTranslationsTask : DefaultTask() {
    init { group = "ixvitec"; description = "Trimite strings.xml -> Ixvitec (app -> web, cu valori)" }

    @TaskAction
    fun run() {
        // A null target means the task was skipped, so no push and no translate request is sent.
        val (ext, token, slug, locales, baseLocale, dirs) = writeTarget("push") ?: return

        for (loc in locales) {
            // For example, with base locale "en" and no dirs entry, "en" reads only "values". With
            // dirs mapping "ro" to "values-ro-rRO", "ro" reads that directory. With no mapping,
            // "ro" falls back to "values-ro".
            val dirCandidates = buildList {
                if (loc == baseLocale) add("values")
                dirs[loc]?.let { add(it) }
                if (isEmpty()) add("values-$loc")
            }
            // Directories are read in candidate order, so a key in a mapped directory overwrites
            // the same key taken from "values".
            val values = linkedMapOf<String, String>()
            for (dir in dirCandidates) {
                val f = File(project.projectDir, "${ext.resDir}/$dir/strings.xml")
                if (f.exists()) values.putAll(parseStrings(f))
            }
            // A locale with no existing file, or with no keys, is skipped without a request.
            if (values.isEmpty()) continue
            // The try is inside the loop, so a failure for one locale does not stop the others.
            try {
                val payload = JsonOutput.toJson(mapOf("locale" to loc, "values" to values))
                val (code, resp) = postJson("${ext.server}/projects/$slug/push", token, payload)
                if (code in 200..299) logger.lifecycle("ixvitec: push [$loc] -> $resp")
                else logger.warn("ixvitec: push [$loc] HTTP $code -> $resp")
            } catch (e: Exception) { logger.warn("ixvitec: push [$loc] eroare: ${e.message}") }
        }
        // După push, declanșează auto-translate pe server.
        try {
            // This POST sends no body. Its read timeout is four times that of the push requests.
            val conn = URI("${ext.server}/projects/$slug/translate").toURL().openConnection() as HttpURLConnection
            conn.requestMethod = "POST"
            conn.setRequestProperty("Authorization", "Bearer $token")
            conn.connectTimeout = 10_000
            conn.readTimeout = 120_000
            val code = conn.responseCode
            // Non-2xx responses are read from the error stream, so the server's error text reaches
            // the log.
            val resp = (if (code in 200..299) conn.inputStream else conn.errorStream)
                .bufferedReader().readText()
            if (code in 200..299) logger.lifecycle("ixvitec: auto-translate -> $resp")
            else logger.warn("ixvitec: auto-translate HTTP $code -> $resp")
        } catch (e: Exception) { logger.warn("ixvitec: auto-translate eroare: ${e.message}") }
    }

    // Cheia, manifestul, parsarea și POST-ul sunt folosite și de SyncKeysTask.
    companion object {
        /**
         * Maps each named string to its text content and flattens plurals. For example, `<plurals
         * name="day"><item quantity="one">zi</item>` becomes "day__one" -> "zi". Strings with a
         * blank name are dropped. When a name repeats, the later element wins. Text is taken as
         * stored, so resource escapes are not undone.
         */
        internal fun parseStrings(file: File): Map<String, String> {
            val out = linkedMapOf<String, String>()
            val factory = DocumentBuilderFactory.newInstance().apply {
                // fără entități / DTD-uri externe
                setFeature("http://xml.org/sax/features/external-general-entities", false)
                setFeature("http://xml.org/sax/features/external-parameter-entities", false)
                setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
            }
            val doc = factory.newDocumentBuilder().parse(file)
            val strings = doc.getElementsByTagName("string")
            for (i in 0 until strings.length) {
                val el = strings.item(i) as Element
                val name = el.getAttribute("name")
                if (name.isNotBlank()) out[name] = el.textContent
            }
            // plurals: chei plate „name__quantity"
            val plurals = doc.getElementsByTagName("plurals")
            for (i in 0 until plurals.length) {
                val pl = plurals.item(i) as Element
                val items = pl.getElementsByTagName("item")
                for (j in 0 until items.length) {
                    val item = items.item(j) as Element
                    out["${pl.getAttribute("name")}__${item.getAttribute("quantity")}"] = item.textContent
                }
            }
            return out
        }

        private data class Manifest(
            val slug: String,
            val locales: List<String>,
            val defaultLocale: String?,
            val dirs: Map<String, String>
        )

        /**
         * Any non-200 status, network error, or missing or wrongly typed slug or locales yields
         * null. androidDirs is optional and defaults to an empty map.
         */
        private fun fetchManifest(server: String, token: String): Manifest? = try {
            val conn = URI("$server/manifest").toURL().openConnection() as HttpURLConnection
            conn.setRequestProperty("Authorization", "Bearer $token")
            conn.connectTimeout = 10_000; conn.readTimeout = 10_000
            if (conn.responseCode != 200) null else {
                @Suppress("UNCHECKED_CAST")
                val m = JsonSlurper().parseText(conn.inputStream.bufferedReader().readText()) as Map<String, Any?>
                // Keys and values are converted with toString, so a null directory value becomes
                // the text "null".
                val dirs = (m["androidDirs"] as? Map<*, *> ?: emptyMap<Any?, Any?>())
                    .entries.associate { it.key.toString() to it.value.toString() }
                Manifest(
                    slug = m["slug"] as String,
                    locales = (m["locales"] as List<*>).map { it.toString() },
                    defaultLocale = m["defaultLocale"] as String?,
                    dirs = dirs
                )
            }
        } catch (e: Exception) { null }

        internal data class WriteTarget(
            val ext: IxvitecExtension,
            val token: String,
            val slug: String,
            val locales: List<String>,
            val baseLocale: String?,
            val dirs: Map<String, String>
        )

        /** Cheia WRITE, serverul și proiectul/limbile/directoarele, comune push-ului și syncKeys. Null: task sărit. */
        internal fun Task.writeTarget(task: String): WriteTarget? {
            val ext = project.extensions.getByType(IxvitecExtension::class.java)
            /**
             * Only null moves on to the next source. A blank writeToken in the extension therefore
             * stops the chain and counts as a missing token.
             */
            val token = ext.writeToken
                ?: System.getenv("IXVITEC_WRITE_TOKEN")
                ?: project.findProperty("ixvitecWriteToken")?.toString()
                ?: localProperty("ixvitecWriteToken")
            /**
             * This check runs before the token check, so a blank server fails even when failSoft
             * is on.
             */
            require(ext.server.isNotBlank()) { "ixvitec: 'server' lipsește" }
            if (token.isNullOrBlank()) {
                if (ext.failSoft) { logger.info("ixvitec: $task sărit (fără cheie WRITE)"); return null }
                throw RuntimeException("ixvitec: cheie WRITE lipsește (ixvitecWriteToken în local.properties / env IXVITEC_WRITE_TOKEN)")
            }

            /**
             * The manifest is fetched on every call, even when the extension already supplies
             * every value. For example, a blank ext.project plus a manifest slug "app" gives the
             * slug "app".
             */
            val man = fetchManifest(ext.server, token)
            val slug = ext.project.ifBlank { man?.slug ?: "" }
            val locales = ext.locales.ifEmpty { man?.locales ?: emptyList() }
            val baseLocale = ext.baseLocale ?: man?.defaultLocale
            /**
             * A non-empty extension map replaces the manifest's map completely; the two are not
             * merged.
             */
            val dirs = if (ext.localeDirs.isNotEmpty()) ext.localeDirs else man?.dirs ?: emptyMap()
            /**
             * This skip only logs a warning, whatever the failSoft setting.
             */
            if (slug.isBlank() || locales.isEmpty()) { logger.warn("ixvitec: $task - proiect/limbi indisponibile"); return null }
            return WriteTarget(ext, token, slug, locales, baseLocale, dirs)
        }

        /** POST cu corp JSON; întoarce codul HTTP și răspunsul. */
        internal fun postJson(url: String, token: String, payload: String): Pair<Int, String> {
            // Connection and I/O errors propagate to the caller, and each caller catches them. The
            // body is encoded as UTF-8 by toByteArray.
            val conn = URI(url).toURL().openConnection() as HttpURLConnection
            conn.requestMethod = "POST"; conn.doOutput = true
            conn.setRequestProperty("Authorization", "Bearer $token")
            conn.setRequestProperty("Content-Type", "application/json")
            conn.connectTimeout = 10_000; conn.readTimeout = 30_000
            conn.outputStream.use { it.write(payload.toByteArray()) }
            val code = conn.responseCode
            val resp = (if (code in 200..299) conn.inputStream else conn.errorStream)
                .bufferedReader().readText()
            return code to resp
        }

        /**
         * Reads local.properties from the root project directory. A missing or unreadable file
         * gives null, so the token lookup falls through to the failSoft check.
         */
        private fun Task.localProperty(key: String): String? {
            val f = File(project.rootDir, "local.properties")
            if (!f.exists()) return null
            return try {
                val props = Properties().also { p -> f.inputStream().use { p.load(it) } }
                props.getProperty(key)
            } catch (e: Exception) { null }
        }
    }
}
