package io.ixvitec.translations

import groovy.json.JsonOutput
import io.ixvitec.translations.PushTranslationsTask.Companion.parseStrings
import io.ixvitec.translations.PushTranslationsTask.Companion.postJson
import io.ixvitec.translations.PushTranslationsTask.Companion.writeTarget
import java.io.File
import org.gradle.api.DefaultTask
import org.gradle.api.tasks.TaskAction
import org.gradle.work.DisableCachingByDefault

/**
 * SYNC KEYS: aliniază cheile din Ixvitec cu cele ale app-ului. Trimite `{"keys": [...]}` cu
 * cheile din strings.xml al limbii de bază (plurals plate, ca la push); serverul șterge
 * cheile care lipsesc din listă.
 *
 * Cheia WRITE, serverul, fail-soft și proiectul/limbile/directoarele: ca la push.
 */
@DisableCachingByDefault(because = "face IO de rețea (sincronizare chei în Ixvitec)")
open class SyncKeysTask : DefaultTask() {
    init { group = "ixvitec"; description = "Aliniază cheile din Ixvitec cu strings.xml (app -> web, fără valori)" }

    @TaskAction
    fun run() {
        val (ext, token, slug, _, baseLocale, dirs) = writeTarget("syncKeys") ?: return
        if (baseLocale == null) { logger.warn("ixvitec: syncKeys - limba de bază indisponibilă"); return }

        // Limba de bază: "values", apoi directorul ei mapat, ca la push.
        val keys = linkedSetOf<String>()
        for (dir in listOfNotNull("values", dirs[baseLocale])) {
            val f = File(project.projectDir, "${ext.resDir}/$dir/strings.xml")
            if (f.exists()) keys.addAll(parseStrings(f).keys)
        }
        // O listă goală ar șterge toate cheile de pe server.
        if (keys.isEmpty()) { logger.warn("ixvitec: syncKeys - nicio cheie în limba de bază ($baseLocale)"); return }
        try {
            val (code, resp) = postJson("${ext.server}/projects/$slug/keys", token, JsonOutput.toJson(mapOf("keys" to keys)))
            if (code in 200..299) logger.lifecycle("ixvitec: syncKeys -> $resp")
            else logger.warn("ixvitec: syncKeys HTTP $code -> $resp")
        } catch (e: Exception) { logger.warn("ixvitec: syncKeys eroare: ${e.message}") }
    }
}
