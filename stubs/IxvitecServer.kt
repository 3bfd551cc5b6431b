// Stand-in pentru serviciul web Ixvitec (nu e serverul real): un singur proiect, în memorie,
// cu cheile READ și WRITE date la pornire. Traducerea automată nu se reconstruiește: cheile
// care lipsesc dintr-o limbă primesc "[<limbă>] <valoarea din limba implicită>".
package io.ixvitec.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import groovy.json.JsonOutput
import groovy.json.JsonSlurper
import java.net.InetAddress
import java.net.InetSocketAddress

class IxvitecServer(
    val slug: String,
    val locales: List<String>,
    val defaultLocale: String,
    val androidDirs: Map<String, String>,
    private val readKey: String,
    private val writeKey: String,
    port: Int = 0,
) {
    /** Valorile fiecărei limbi, cu chei plate (`name__quantity` pentru plurals). */
    val values: Map<String, MutableMap<String, String>> = locales.associateWith { linkedMapOf() }
    private val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val url get() = "http://localhost:${http.address.port}"

    init {
        http.createContext("/") { ex ->
            val (code, body) = try { handle(ex) } catch (e: Exception) { 400 to mapOf("error" to "${e.message}") }
            val text = if (body is String) body else JsonOutput.toJson(body)
            ex.responseHeaders.add("Content-Type", if (body is String) "application/xml" else "application/json")
            val bytes = text.toByteArray()
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        http.start()
    }

    fun stop() = http.stop(0)

    private fun handle(ex: HttpExchange): Pair<Int, Any> {
        val key = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val post = ex.requestMethod == "POST"
        if (key != writeKey && (post || key != readKey)) return 401 to mapOf("error" to "cheie invalidă")
        val path = ex.requestURI.path
        if (path == "/manifest" && !post) {
            return 200 to mapOf("slug" to slug, "locales" to locales, "defaultLocale" to defaultLocale, "androidDirs" to androidDirs)
        }
        val parts = path.split("/")
        if (parts.size != 4 || parts[1] != "projects") return 404 to mapOf("error" to "negăsit")
        if (parts[2] != slug) return 404 to mapOf("error" to "proiect necunoscut")
        val base = values.getValue(defaultLocale)
        when (parts[3] to post) {
            "push" to true -> {
                val req = JsonSlurper().parse(ex.requestBody) as Map<*, *>
                val target = values[req["locale"]] ?: return 404 to mapOf("error" to "limbă necunoscută")
                val sent = req["values"] as Map<*, *>
                sent.forEach { (k, v) -> target["$k"] = "$v" }
                return 200 to mapOf("stored" to sent.size)
            }
            "translate" to true -> {
                var n = 0
                for ((loc, vals) in values) if (loc != defaultLocale) {
                    base.forEach { (k, v) -> if (k !in vals) { vals[k] = "[$loc] $v"; n++ } }
                }
                return 200 to mapOf("translated" to n)
            }
            "keys" to true -> {
                val keys = ((JsonSlurper().parse(ex.requestBody) as Map<*, *>)["keys"] as List<*>).map { "$it" }
                val removed = values.values.flatMap { it.keys }.filter { it !in keys }.distinct()
                values.values.forEach { it.keys.removeAll(removed.toSet()) }
                return 200 to mapOf("removed" to removed, "missing" to keys.filter { it !in base })
            }
            "bundle" to false -> {
                val query = (ex.requestURI.query ?: "").split("&").associate { it.substringBefore("=") to it.substringAfter("=") }
                val vals = values[query["locale"]] ?: return 404 to mapOf("error" to "limbă necunoscută")
                return 200 to androidXml(vals)
            }
        }
        return 404 to mapOf("error" to "negăsit")
    }

    private fun androidXml(vals: Map<String, String>): String {
        fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
        val out = StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<resources>\n")
        val plurals = linkedMapOf<String, MutableList<Pair<String, String>>>()
        for ((k, v) in vals) {
            val quantity = k.substringAfterLast("__", "")
            if (quantity in QUANTITIES) plurals.getOrPut(k.substringBeforeLast("__")) { mutableListOf() } += quantity to v
            else out.append("    <string name=\"${esc(k)}\">${esc(v)}</string>\n")
        }
        for ((name, items) in plurals) {
            out.append("    <plurals name=\"${esc(name)}\">\n")
            items.forEach { (q, v) -> out.append("        <item quantity=\"$q\">${esc(v)}</item>\n") }
            out.append("    </plurals>\n")
        }
        return out.append("</resources>\n").toString()
    }

    private companion object {
        val QUANTITIES = setOf("zero", "one", "two", "few", "many", "other")
    }
}

/** Pornire: `<port> <slug> <limbi,separate> <limba implicită> <limbă=dir,...|-> <cheie READ> <cheie WRITE>`. */
fun main(args: Array<String>) {
    val dirs = args[4].split(",").filter { "=" in it }.associate { it.substringBefore("=") to it.substringAfter("=") }
    val server = IxvitecServer(args[1], args[2].split(","), args[3], dirs, args[5], args[6], args[0].toInt())
    println("Ixvitec stand-in: ${server.url} (proiect ${args[1]}, limbi ${args[2]})")
}
