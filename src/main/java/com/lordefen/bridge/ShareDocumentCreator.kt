/*
 * Creates and publishes a document through the server's documents.create endpoint on a background
 * thread and reports the outcome through a callback taking the new id and an error message.
 * Requests run one at a time on a single shared thread. The callback is invoked on that same
 * thread, so callers must switch to the main thread before touching UI.
 */
package com.lordefen.bridge

import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import java.util.concurrent.Executors
import org.json.JSONObject

object ShareDocumentCreator {
  private val executor = Executors.newSingleThreadExecutor()

  fun createDocument(
    baseUrl: String,
    token: String,
    collectionId: String,
    title: String,
    text: String,
    onResult: (String?, String?) -> Unit,
  ) {
    executor.execute {
      try {
        val endpoint = baseUrl.trimEnd('/') + "/api/documents.create"
        val connection = (URL(endpoint).openConnection() as HttpURLConnection).apply {
          requestMethod = "POST"
          connectTimeout = 20_000
          readTimeout = 20_000
          doOutput = true
          setRequestProperty("Content-Type", "application/json")
          setRequestProperty("Authorization", "Bearer $token")
        }
        val body = JSONObject()
          .put("collectionId", collectionId)
          .put("type", "document")
          .put("title", title)
          .put("text", text)
          .put("publish", true)
        OutputStreamWriter(connection.outputStream, StandardCharsets.UTF_8).use { writer ->
          writer.write(body.toString())
        }
        val code = connection.responseCode
        // On failure the body comes from errorStream, which can be null; orEmpty keeps
        // responseText non-null.
        val stream = if (code in 200..299) connection.inputStream else connection.errorStream
        val responseText = stream?.use { input ->
          BufferedReader(InputStreamReader(input, StandardCharsets.UTF_8)).readText()
        }.orEmpty()
        if (code !in 200..299) {
          onResult(null, "Не удалось сохранить документ")
          return@execute
        }
        // A 2xx reply with unparseable JSON, or without a non-empty data.id, yields onResult(null,
        // null), meaning success without an id.
        val id = try {
          JSONObject(responseText).optJSONObject("data")?.optString("id")?.takeIf { it.isNotEmpty() }
        } catch (_: Exception) {
          null
        }
        onResult(id, null)
      } catch (error: Exception) {
        onResult(null, error.message ?: "Не удалось сохранить документ")
      }
    }
  }
}
