/*
 * Carries a raw fetch result; whoever receives it must consume or close `body`.
 */
package com.lordefen.webview

import java.io.InputStream

class FetchedAsset(
  val status: Int,
  val mimeType: String,
  val encoding: String?,
  val headers: Map<String, String>,
  val body: InputStream,
)
