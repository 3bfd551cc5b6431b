/*
 * Gradle task that downloads Android string resources for each locale from an Ixvitec server and
 * writes them to strings.xml under the configured res directory. run reads IxvitecExtension,
 * resolves a READ token from several sources, then asks /manifest for any settings the config
 * leaves empty. It writes a runtime JSON config into assets next to the res directory. Then, for
 * each locale, it picks target directories, checks that they stay inside res, downloads the bundle
 * and writes it to each one. failOrWarn turns each per-locale error into a warning or an
 * exception, depending on failSoft.
 */
package io.ixvitec.translations

import groovy.json.JsonOutput
import groovy.json.JsonSlurper
import java.io.File
import java.net.HttpURLConnection
import java.net.URI
import java.util.Properties
import org.gradle.api.DefaultTask
import org.gradle.api.Project
import org.gradle.api.tasks.TaskAction
import org.gradle.work.DisableCachingByDefault

@DisableCachingByDefault(because = "face IO de rețea (fetch din Ixvitec)")
open class FetchTranslationsTask : DefaultTask() {
    init {
        group = "ixvitec"
        description = "Aduce traducerile din Ixvitec și regenerează strings.xml"
    }

    @TaskAction
    fun run() {
        val ext: IxvitecExtension = project.extensions.getByType(IxvitecExtension::class.java)
        // Only a null falls through to the next source, so a blank readToken still wins and is
        // then rejected by the blank check below.
        val token: String? = ext.readToken
            ?: ext.token
            ?: System.getenv("IXVITEC_TOKEN")
            ?: project.findProperty("ixvitecToken")?.toString()
            ?: localProperty(project, "ixvitecToken")
        require(ext.server.isNotBlank()) { "ixvitec: 'server' lipsește" }

        if (token.isNullOrBlank()) {
            // With failSoft, a missing token skips the whole task and logs only at info level.
            if (ext.failSoft) { logger.info("ixvitec: fetch sărit (fără cheie READ)"); return }
            throw RuntimeException(
                "ixvitec: cheie READ lipsește — pune 'ixvitecToken=...' în local.properties " +
                "(per proiect, gitignored), ori env IXVITEC_TOKEN"
            )
        }

        // The manifest is requested even when every setting is configured; a null result leaves
        // only the explicit config values.
        val man = fetchManifest(ext.server, token)
        // Explicit config takes precedence over the manifest: if project is "app", the manifest
        // slug is ignored.
        val slug = ext.project.ifBlank { man?.slug ?: "" }
        val locales = ext.locales.ifEmpty { man?.locales ?: emptyList() }
        val defaultLocale = ext.baseLocale ?: man?.defaultLocale
        val localeDirs = ext.localeDirs.ifEmpty { man?.androidDirs ?: emptyMap() }

        require(slug.isNotBlank()) { "ixvitec: proiectul nu s-a putut determina (config 'project' sau /manifest)" }
        require(locales.isNotEmpty()) { "ixvitec: limbile nu s-au putut determina (config 'locales' sau /manifest)" }

        // Configul runtime (project, token, server opțional) în assets/ixvitec_config.json.
        // Asset, NU strings.xml: nu intră în traducere. Erorile de scriere sunt ignorate.
        runCatching {
            val cfg = JsonOutput.toJson(
                linkedMapOf<String, Any?>("project" to slug, "token" to token)
                    .apply { ext.runtimeServer?.let { put("server", it) } }
            )
            // The assets directory is a sibling of resDir, so "src/main/res" gives
            // "src/main/assets".
            val assetsDir = File(File(project.projectDir, ext.resDir).parentFile, "assets")
            assetsDir.mkdirs()
            File(assetsDir, "ixvitec_config.json").writeText(cfg)
        }

        val resBase = File(project.projectDir, ext.resDir).canonicalFile
        for (l in locales) {
            val dirs = mutableListOf<String>()
            // If "ro" is the default locale and is mapped to "values-ro", the bundle goes to both
            // values and values-ro; an unmapped, non-default "de" gets values-de.
            if (l == defaultLocale) dirs.add("values")
            localeDirs[l]?.let { dirs.add(it) }
            if (dirs.isEmpty()) dirs.add("values-$l")
            val outs = dirs.map { File(resBase, "$it/strings.xml").canonicalFile }
            // Canonical paths reject targets that escape resBase, such as a mapping "../x"; one
            // bad directory skips the whole locale.
            if (outs.any { !it.toPath().startsWith(resBase.toPath()) }) {
                failOrWarn(ext, "ixvitec: [$l] director în afara '${ext.resDir}': ${dirs.joinToString(", ")}")
                continue
            }
            try {
                val url = URI("${ext.server}/projects/$slug/bundle?locale=$l&format=android-xml")
                    .toURL()
                val c = url.openConnection() as HttpURLConnection
                c.setRequestProperty("Authorization", "Bearer $token")
                c.connectTimeout = 10_000; c.readTimeout = 10_000
                val code = c.responseCode
                // Files are written only after a 200, so any failure leaves the existing
                // strings.xml untouched.
                if (code == 200) {
                    val body = c.inputStream.bufferedReader().readText()
                    // The same body is written to every target directory of the locale.
                    outs.forEach { out ->
                        out.parentFile.mkdirs(); out.writeText(body)
                    }
                    logger.lifecycle("ixvitec: [$l] actualizat -> ${dirs.joinToString(", ")}")
                } else failOrWarn(ext, "ixvitec: [$l] HTTP $code")
            } catch (e: Exception) {
                failOrWarn(ext, "ixvitec: [$l] eroare rețea: ${e.message} (păstrez fișierul existent)")
            }
        }
    }

    private data class Manifest(
        val slug: String,
        val locales: List<String>,
        val defaultLocale: String?,
        val androidDirs: Map<String, String>,
    )

    /** Autodiscovery: /manifest returnează slug-ul, limbile + path-urile Android. Null la eșec (fail-soft). */
    private fun fetchManifest(server: String, token: String): Manifest? = try {
        val c = (URI("$server/manifest").toURL().openConnection() as HttpURLConnection)
        c.setRequestProperty("Authorization", "Bearer $token")
        c.connectTimeout = 10_000; c.readTimeout = 10_000
        if (c.responseCode == 200) {
            // The response must be a JSON object; a missing slug or locales fails its cast and
            // makes the result null, while androidDirs is optional and its keys and values are
            // stringified.
            val m = JsonSlurper().parseText(c.inputStream.bufferedReader().readText()) as Map<*, *>
            @Suppress("UNCHECKED_CAST")
            val dirs = (m["androidDirs"] as? Map<*, *> ?: emptyMap<Any, Any>())
                .entries.associate { "${it.key}" to "${it.value}" }
            Manifest(slug = m["slug"] as String, locales = (m["locales"] as List<*>).map { "$it" },
                defaultLocale = m["defaultLocale"] as String?, androidDirs = dirs)
        } else null
    } catch (e: Exception) { logger.warn("ixvitec: nu am putut citi /manifest: ${e.message}"); null }

    /**
     * Reads the key from local.properties in the root project directory; returns null if the file
     * is missing, cannot be read or lacks the key.
     */
    private fun localProperty(project: Project, key: String): String? {
        val f = File(project.rootDir, "local.properties")
        if (!f.exists()) return null
        return try {
            Properties().also { p -> f.inputStream().use { p.load(it) } }.getProperty(key)
        } catch (e: Exception) { null }
    }

    private fun failOrWarn(ext: IxvitecExtension, msg: String) {
        // When failSoft is set, the warning lets the loop go on to the next locale; otherwise the
        // exception aborts the task.
        if (ext.failSoft) logger.warn(msg) else throw RuntimeException(msg)
    }
}
