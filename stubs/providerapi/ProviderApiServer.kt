/*
 * Stand-in for the app's provider API backend, which can't be had here: a loopback HTTP server that
 * answers GET {base}/api/v2/stream-movie and /api/v2/stream-tv (provider, tmdbId, season, episode,
 * full) from a catalogue file. Catalogue: {"providers": {id: {"servedBy"?, "noFull"?, "titles":
 * {tmdbId: {"type", "links" | "episodes": {"season:episode": links}} | {"mapsTo": tmdbId}}}}}.
 * A provider answers as servedBy when set; noFull refuses full=true; without full only the first
 * link (the default stream) is listed. Arguments: [port [catalogue]]; port 0 picks a free one. By hand:
 * mvn -q compile exec:java -Dexec.mainClass=providerapi.ProviderApiServer -Dexec.classpathScope=compile -Dexec.arguments=8080
 */
package providerapi

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONObject

class ProviderApiServer(catalogue: File = File(DEFAULT_CATALOGUE), port: Int = 0) : AutoCloseable {
    private class Failure(val status: Int, message: String) : Exception(message)

    private val providers = JSONObject(catalogue.readText()).getJSONObject("providers")
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/") { exchange -> exchange.use(::respond) }
        start()
    }
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    override fun close() = server.stop(0)

    private fun respond(exchange: HttpExchange) {
        val (status, body) = try {
            200 to answer(exchange.requestURI.path, query(exchange.requestURI.rawQuery.orEmpty()))
        } catch (failure: Failure) {
            failure.status to JSONObject().put("success", false).put("error", failure.message)
        }
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun query(raw: String): Map<String, String> = raw.split('&').filter { it.isNotEmpty() }.associate {
        val (key, value) = (it.split('=', limit = 2) + "").map { part -> URLDecoder.decode(part, "UTF-8") }
        key to value
    }

    private fun answer(path: String, query: Map<String, String>): JSONObject {
        val movie = when (path) {
            "/api/v2/stream-movie" -> true
            "/api/v2/stream-tv" -> false
            else -> throw Failure(404, "Unknown endpoint.")
        }
        val id = query["provider"].orEmpty()
        val provider = providers.optJSONObject(id) ?: throw Failure(404, "Unknown provider.")
        val full = query["full"] == "true"
        if (full && provider.optBoolean("noFull")) {
            throw Failure(400, "This provider cannot return the full stream collection.")
        }
        val titles = provider.getJSONObject("titles")
        var tmdbId = query["tmdbId"].orEmpty()
        var title = titles.optJSONObject(tmdbId) ?: throw Failure(404, "Unknown title.")
        title.optString("mapsTo").takeIf { it.isNotEmpty() }?.let {
            tmdbId = it
            title = titles.getJSONObject(it)
        }
        val links = (if (movie) title.optJSONArray("links")
            else title.optJSONObject("episodes")?.optJSONArray("${query["season"]}:${query["episode"]}"))
            ?: throw Failure(404, "No streams for this title.")
        return JSONObject()
            .put("success", true)
            .put("provider", provider.optString("servedBy", id))
            .put("media", JSONObject().put("tmdbId", tmdbId.toInt()).put("type", title.getString("type")))
            .put("links", if (full || links.length() == 0) links else JSONArray().put(links.get(0)))
    }

    companion object {
        const val DEFAULT_CATALOGUE = "stubs/providerapi/catalogue.json"

        @JvmStatic
        fun main(args: Array<String>) {
            val server = ProviderApiServer(File(args.getOrElse(1) { DEFAULT_CATALOGUE }), args.getOrElse(0) { "0" }.toInt())
            println("Provider API stand-in at ${server.baseUrl}")
            Thread.currentThread().join()
        }
    }
}
