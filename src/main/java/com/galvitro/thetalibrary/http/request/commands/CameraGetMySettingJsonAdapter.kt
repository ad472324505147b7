/*
 * Converts a CameraGetMySetting to and from a JSON object holding one string field, mode, using a
 * String adapter obtained from the Moshi instance passed in. Reading skips unknown keys but fails
 * if mode is absent or null, and writing requires a non-null value.
 */
package com.galvitro.thetalibrary.http.request.commands

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

/**
 * JsonAdapter for [CameraGetMySetting].
 */
public class CameraGetMySettingJsonAdapter(
  moshi: Moshi
) : JsonAdapter<CameraGetMySetting>() {
  /**
   * The indices here match the when branches in fromJson, so index 0 must stay mode.
   */
  private val options: JsonReader.Options = JsonReader.Options.of("mode")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "mode")

  override fun toString(): String = buildString(40) {
      append("GeneratedJsonAdapter(").append("CameraGetMySetting").append(')') }

  override fun fromJson(reader: JsonReader): CameraGetMySetting {
    var mode: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        // A repeated mode key overwrites the earlier value, so {"mode":"a","mode":"b"} yields b.
        0 -> mode = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("mode", "mode",
            reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return CameraGetMySetting(
        mode = mode ?: throw Util.missingProperty("mode", "mode", reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: CameraGetMySetting?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("mode")
    stringAdapter.toJson(writer, value_.mode)
    writer.endObject()
  }
}
