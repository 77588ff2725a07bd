/*
 * Turns raw SSDP discovery text and UPnP device description XML into usable data: a header map, a
 * Samsung or Tizen guess, device names and the IPv4 host from LOCATION. The map from parseSsdp
 * feeds headerBlob and isLikelySamsung, and parseDescription relies on the private regex helper
 * xmlTag. Every function is stateless, so calls can come in any order.
 */
package com.prinono.samsungtvremote.core

import java.net.URI

object DiscoveryParse {

    /**
     * Parseia uma resposta/NOTIFY SSDP: a primeira linha é o status/método e é ignorada;
     * o restante vira `cabeçalho -> valor` (cabeçalhos em lowercase). Aceita CRLF, LF e CR.
     */
    fun parseSsdp(raw: String): Map<String, String> {
        // CRLF is replaced before lone CR, so "a\r\nb" yields one line break, not two.
        val normalized = raw.replace("\r\n", "\n").replace("\r", "\n")
        return normalized.split("\n")
            .drop(1)                                  // ignora a linha de status/método
            .mapNotNull { line ->
                val idx = line.indexOf(':')
                // idx <= 0 drops lines with no colon and lines starting with one, such as ":x".
                if (line.isBlank() || idx <= 0) return@mapNotNull null
                val name = line.substring(0, idx).trim().lowercase()
                val value = line.substring(idx + 1).trim()
                if (name.isEmpty() || value.isEmpty()) null else name to value
            }
            .fold(linkedMapOf<String, String>()) { acc, (name, value) ->
                acc.putIfAbsent(name, value)          // primeiro ganha
                acc
            }
    }

    /** Concatena os cabeçalhos como `chave:valor` separados por espaço, para detecção de marca. */
    fun headerBlob(headers: Map<String, String>): String =
        headers.entries.joinToString(" ") { (k, v) -> "$k:$v" }

    /**
     * true se os cabeçalhos SSDP ou o [descriptionXml] (device description) mencionam
     * Samsung ou Tizen (sem diferenciar maiúsculas).
     */
    fun isLikelySamsung(
        headers: Map<String, String>,
        descriptionXml: String? = null
    ): Boolean {
        val blob = (headerBlob(headers) + " " + (descriptionXml ?: "")).lowercase()
        return blob.contains("samsung") || blob.contains("tizen")
    }

    /** Extrai friendlyName, manufacturer e modelName do device description XML (UPnP). */
    fun parseDescription(xml: String): DescribedDevice = DescribedDevice(
        friendlyName = xmlTag(xml, "friendlyName"),
        manufacturer = xmlTag(xml, "manufacturer"),
        modelName = xmlTag(xml, "modelName")
    )

    /** Extrai o host (IPv4) do campo LOCATION do SSDP, ou null. */
    fun locationHost(location: String): String? = try {
        val host = URI(location.trim()).host
        // A URI without a host, a host failing Hosts.isIpv4, or a parse exception all give null.
        if (host != null && Hosts.isIpv4(host)) host else null
    } catch (_: Exception) {
        null
    }

    private fun xmlTag(xml: String, name: String): String? {
        val regex = Regex(
            "<$name\\b[^>]*>(.*?)</$name>",
            setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL)
        )
        // The lazy match returns only the first occurrence of the tag.
        val raw = regex.find(xml)?.groupValues?.get(1) ?: return null
        // Nested tags are stripped and four entities decoded, and a value left empty after
        // trimming becomes null.
        val cleaned = raw.replace(Regex("<[^>]+>"), "")
            .replace("&amp;", "&").replace("&lt;", "<").replace("&gt;", ">")
            .replace("&quot;", "\"")
            .trim()
        return cleaned.ifEmpty { null }
    }
}
