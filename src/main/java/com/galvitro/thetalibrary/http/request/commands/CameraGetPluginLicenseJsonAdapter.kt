/*
 * Converts a CameraGetPluginLicense to and from a JSON object with a single required string field,
 * packageName. fromJson skips other keys and throws if packageName is missing or null. toJson
 * rejects a null value and writes exactly one key.
 */
package com.galvitro.thetalibrary.http.request.commands

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

/**
 * JsonAdapter for [CameraGetPluginLicense].
 */
public class CameraGetPluginLicenseJsonAdapter(
  moshi: Moshi
) : JsonAdapter<CameraGetPluginLicense>() {
  private val options: JsonReader.Options = JsonReader.Options.of("packageName")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "packageName")

  /**
   * The capacity of 44 equals the length of the returned text: 21 characters of prefix, 22 of
   * class name and the closing parenthesis.
   */
  override fun toString(): String = buildString(44) {
      append("GeneratedJsonAdapter(").append("CameraGetPluginLicense").append(')') }

  override fun fromJson(reader: JsonReader): CameraGetPluginLicense {
    var packageName: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> packageName = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("packageName",
            "packageName", reader)
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // The missing-property check runs only after endObject, so a malformed object fails earlier
    // with a reader error.
    return CameraGetPluginLicense(
        packageName = packageName ?: throw Util.missingProperty("packageName", "packageName",
            reader)
    )
  }

  override fun toJson(writer: JsonWriter, value_: CameraGetPluginLicense?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("packageName")
    stringAdapter.toJson(writer, value_.packageName)
    writer.endObject()
  }
}
