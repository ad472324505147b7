/*
 * Converts a CameraGetVideo to and from a JSON object with a required string, fileUri, and an
 * optional string, type. While reading, clearing bit 1 of mask0 records that type was present. The
 * final mask chooses between the ordinary constructor and a reflected one that lets the class
 * supply its default for type. That reflected constructor is looked up once and kept in
 * constructorRef for later calls.
 */
package com.galvitro.thetalibrary.http.request.commands

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * JsonAdapter for [CameraGetVideo].
 */
public class CameraGetVideoJsonAdapter(
  moshi: Moshi
) : JsonAdapter<CameraGetVideo>() {
  private val options: JsonReader.Options = JsonReader.Options.of("fileUri", "type")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "fileUri")

  /**
   * This requests the same String adapter as stringAdapter. A null read is allowed here only
   * because type is nullable and no null check follows.
   */
  private val nullableStringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java,
      emptySet(), "type")

  @Volatile
  private var constructorRef: Constructor<CameraGetVideo>? = null

  override fun toString(): String = buildString(36) {
      append("GeneratedJsonAdapter(").append("CameraGetVideo").append(')') }

  override fun fromJson(reader: JsonReader): CameraGetVideo {
    var fileUri: String? = null
    var type: String? = null
    // Bit 1 is cleared once type has been read
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> fileUri = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("fileUri",
            "fileUri", reader)
        1 -> {
          type = nullableStringAdapter.fromJson(reader)
          mask0 = mask0 and (1 shl 1).inv()
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    if (mask0 == (1 shl 1).inv()) {
      // Every defaulted parameter was present, so call the constructor directly
      return CameraGetVideo(
          fileUri = fileUri ?: throw Util.missingProperty("fileUri", "fileUri", reader),
          type = type
      )
    }
    // Otherwise go through the synthetic constructor that fills in the defaults
    val localConstructor: Constructor<CameraGetVideo> = this.constructorRef
        ?: CameraGetVideo::class.java.getDeclaredConstructor(String::class.java,
            String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
            .also { this.constructorRef = it }
    // The four arguments follow the looked-up signature: fileUri, type, mask0 with bit 1 still set
    // so type takes its default, and null for the marker parameter.
    return localConstructor.newInstance(
        fileUri ?: throw Util.missingProperty("fileUri", "fileUri", reader),
        type,
        mask0,
        null
    )
  }

  override fun toJson(writer: JsonWriter, value_: CameraGetVideo?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("fileUri")
    stringAdapter.toJson(writer, value_.fileUri)
    writer.name("type")
    // A null type is written as JSON null, or the whole pair is dropped when the writer does not
    // serialize nulls.
    nullableStringAdapter.toJson(writer, value_.type)
    writer.endObject()
  }
}
