package io.ixvitec.translations

/** Configul blocului `translations { }`, citit de task-urile ixvitec. */
open class IxvitecExtension {
    var server: String = ""
    /** Slug-ul proiectului; gol = din /manifest. */
    var project: String = ""
    var locales: List<String> = emptyList()
    var baseLocale: String? = null
    var localeDirs: Map<String, String> = emptyMap()
    var resDir: String = "src/main/res"
    /** Cheia READ (fetch): `readToken`, apoi `token`. */
    var readToken: String? = null
    var token: String? = null
    /** Cheia WRITE (push, syncKeys). */
    var writeToken: String? = null
    /** Serverul scris în assets/ixvitec_config.json pentru runtime, dacă e setat. */
    var runtimeServer: String? = null
    /** Fără cheie sau rețea, build-ul merge mai departe cu un avertisment. */
    var failSoft: Boolean = true
}
