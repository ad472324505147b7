/*
 * Converts a CameraGetOptions to and from a JSON object with a required string list, optionNames,
 * and an optional string, sessionId. While reading, fromJson records in a bit mask whether
 * sessionId appeared. If it did, the Kotlin constructor is called directly; if not, a reflected
 * constructor is used so the class's own default for sessionId applies. That constructor is looked
 * up on first need and kept in constructorRef. toJson writes optionNames and then sessionId.
 */
package com.galvitro.thetalibrary.http.request.commands

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util
import java.lang.reflect.Constructor

/**
 * JsonAdapter for [CameraGetOptions].
 */
public class CameraGetOptionsJsonAdapter(
  moshi: Moshi
) : JsonAdapter<CameraGetOptions>() {
  private val options: JsonReader.Options = JsonReader.Options.of("optionNames", "sessionId")

  private val listOfStringAdapter: JsonAdapter<List<String>> =
      moshi.adapter(Types.newParameterizedType(List::class.java, String::class.java),
      emptySet(), "optionNames")

  private val nullableStringAdapter: JsonAdapter<String> =
      moshi.adapter(String::class.java, emptySet(), "sessionId")

  @Volatile
  private var constructorRef: Constructor<CameraGetOptions>? = null

  override fun toString(): String = buildString(38) {
      append("GeneratedJsonAdapter(").append("CameraGetOptions").append(')') }

  override fun fromJson(reader: JsonReader): CameraGetOptions {
    var optionNames: List<String>? = null
    var sessionId: String? = null
    // Bit 1 is cleared once sessionId has been read
    var mask0 = -1
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> optionNames = listOfStringAdapter.fromJson(reader) ?: throw Util.unexpectedNull(
            "optionNames", "optionNames", reader)
        1 -> {
          // An explicit JSON null is accepted here and still clears the bit, so a null sessionId
          // is passed through instead of the default.
          sessionId = nullableStringAdapter.fromJson(reader)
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
    // Starting from -1, clearing bit 1 leaves -3, which is exactly (1 shl 1).inv(). If sessionId
    // never appeared, the mask is still -1 and this test fails.
    if (mask0 == (1 shl 1).inv()) {
      // Every defaulted parameter was present, so call the constructor directly
      return CameraGetOptions(
          optionNames = optionNames ?: throw Util.missingProperty("optionNames", "optionNames",
              reader),
          sessionId = sessionId
      )
    }
    // Otherwise go through the synthetic constructor that fills in the defaults
    val localConstructor: Constructor<CameraGetOptions> = this.constructorRef
        ?: CameraGetOptions::class.java.getDeclaredConstructor(List::class.java,
            String::class.java, Int::class.javaPrimitiveType, Util.DEFAULT_CONSTRUCTOR_MARKER)
            .also { this.constructorRef = it }
    return localConstructor.newInstance(
        optionNames ?: throw Util.missingProperty("optionNames", "optionNames", reader),
        sessionId,
        mask0,
        null
    )
  }

  override fun toJson(writer: JsonWriter, value_: CameraGetOptions?) {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("optionNames")
    listOfStringAdapter.toJson(writer, value_.optionNames)
    writer.name("sessionId")
    nullableStringAdapter.toJson(writer, value_.sessionId)
    writer.endObject()
  }
}
