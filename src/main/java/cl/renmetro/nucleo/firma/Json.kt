/*
 * Turns JSON text into plain Kotlin maps and lists, and writes such values back as one canonical
 * text. VerificadorFirma checks signatures over that text, so equal content must always serialise
 * to the same characters.
 */
package cl.renmetro.nucleo.firma

import org.json.JSONArray
import org.json.JSONObject

/** JSON text to nested maps and lists. */
object Json {
    fun objeto(texto: String): Map<String, Any?> = mapa(JSONObject(texto))

    private fun mapa(o: JSONObject): Map<String, Any?> {
        val m = LinkedHashMap<String, Any?>()
        for (k in o.keys()) m[k] = valor(o.get(k))
        return m
    }

    private fun valor(v: Any?): Any? = when (v) {
        // JSONObject.NULL becomes Kotlin null, so callers and the canonical writer deal with only
        // one kind of null.
        JSONObject.NULL, null -> null
        is JSONObject -> mapa(v)
        is JSONArray -> (0 until v.length()).map { valor(v.get(it)) }
        else -> v
    }
}

/** One canonical text of a map: sorted keys, no spaces, so equal content gives equal text. */
object JsonCanonico {
    fun texto(v: Any?): String = StringBuilder().also { escribir(it, v) }.toString()

    private fun escribir(sb: StringBuilder, v: Any?) {
        when (v) {
            null -> sb.append("null")
            is Map<*, *> -> {
                sb.append('{')
                // Keys are sorted by their string form, so {"b":1,"a":2} is written as
                // {"a":2,"b":1} whatever order the source had.
                v.entries.sortedBy { it.key.toString() }.forEachIndexed { i, e ->
                    if (i > 0) sb.append(',')
                    cadena(sb, e.key.toString()); sb.append(':'); escribir(sb, e.value)
                }
                sb.append('}')
            }
            is List<*> -> {
                sb.append('[')
                v.forEachIndexed { i, x -> if (i > 0) sb.append(','); escribir(sb, x) }
                sb.append(']')
            }
            is Boolean -> sb.append(v)
            is Int, is Long -> sb.append(v)
            is Number -> {
                val d = v.toDouble()
                // A whole-valued Double such as 3.0 is written as 3, which matches an Int parsed
                // elsewhere. A value such as 2.5 is written as it is.
                if (d == Math.rint(d) && !d.isInfinite()) sb.append(d.toLong()) else sb.append(d)
            }
            else -> cadena(sb, v.toString())
        }
    }

    private fun cadena(sb: StringBuilder, s: String) {
        sb.append('"')
        for (c in s) when {
            c == '"' -> sb.append("\\\"")
            c == '\\' -> sb.append("\\\\")
            c < ' ' -> sb.append("\\u%04x".format(c.code))
            else -> sb.append(c)
        }
        sb.append('"')
    }
}
