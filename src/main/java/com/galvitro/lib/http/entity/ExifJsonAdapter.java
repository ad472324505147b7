/*
 * Turns a JSON object of EXIF tags into an Exif by walking it key by key with a streaming
 * JsonReader and calling the setter that matches each recognised name. Gson reaches this adapter
 * through the @JsonAdapter annotation on Exif, so it alone decides which keys count and how each
 * value is converted. Unknown keys are skipped, and keys that never appear leave the Exif defaults
 * in place.
 */
package com.galvitro.lib.http.entity;

import android.util.Log;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.galvitro.lib.ThetaController;

import java.io.IOException;
import java.text.ParseException;

public class ExifJsonAdapter extends TypeAdapter<Exif> {
    @Override
    public void write(JsonWriter out, Exif value) throws IOException {

    }

    @Override
    public Exif read(JsonReader reader) throws IOException {
        Exif exif = new Exif();

        // When the next token is not an object start, nothing is consumed and a default Exif with
        // every field unset is returned.
        JsonToken token = reader.peek();
        if (token.equals(JsonToken.BEGIN_OBJECT)) {
            reader.beginObject();

            // Loops until the closing brace; inside an object each entry starts with a NAME token,
            // and each branch must consume exactly one value so the next peek lands on the
            // following name or the end.
            while (!reader.peek().equals(JsonToken.END_OBJECT)) {
                if (reader.peek().equals(JsonToken.NAME)) {
                    String name = reader.nextName();

                    if (name.equals("ExifVersion")) {
                        exif.setExifVersion(reader.nextString());
                    } else if (name.equals("ImageDescription")) {
                        exif.setImageDescription(reader.nextString());
                    } else if (name.equals("DateTime")) {
                        // The string is consumed before parsing, so a ParseException only logs a
                        // warning and leaves dateTime null without leaving the reader in the
                        // middle of a value.
                        String date = reader.nextString();
                        try {
                            exif.setDateTime(ThetaController.CAPTURE_DATE_FORMAT.parse(date));
                        } catch (ParseException e) {
                            Log.w("THETA_LOG", "ExifJsonAdapter failed to parse DateTime.");

                        }
                    } else if (name.equals("ImageWidth")) {
                        // nextInt throws NumberFormatException for a number with a fraction such
                        // as 1.5, and each nextX call here throws IllegalStateException on a JSON
                        // null, which aborts the whole read.
                        exif.setImageWidth(reader.nextInt());
                    } else if (name.equals("ImageHeight")) {
                        exif.setImageHeight(reader.nextInt());
                    } else if (name.equals("ColorSpace")) {
                        exif.setColorSpace(reader.nextInt());
                    } else if (name.equals("Compression")) {
                        exif.setCompression(reader.nextInt());
                    } else if (name.equals("Orientation")) {
                        exif.setOrientation(reader.nextInt());
                    } else if (name.equals("Flash")) {
                        exif.setFlash(reader.nextInt());
                    } else if (name.equals("FocalLength")) {
                        exif.setFocalLength(reader.nextDouble());
                    } else if (name.equals("WhiteBalance")) {
                        exif.setWhiteBalance(reader.nextInt());
                    } else if (name.equals("ExposureTime")) {
                        exif.setExposureTime(reader.nextDouble());
                    } else if (name.equals("FNumber")) {
                        exif.setFNumber(reader.nextDouble());
                    } else if (name.equals("ExposureProgram")) {
                        exif.setExposureProgram(reader.nextInt());
                    } else if (name.equals("ISOSpeedRatings")) {
                        exif.setISOSpeedRatings(reader.nextInt());
                    } else if (name.equals("ShutterSpeedValue")) {
                        exif.setShutterSpeedValue(reader.nextDouble());
                    } else if (name.equals("ApertureValue")) {
                        exif.setApertureValue(reader.nextDouble());
                    } else if (name.equals("BrightnessValue")) {
                        exif.setBrightnessValue(reader.nextDouble());
                    } else if (name.equals("ExposureBiasValue")) {
                        exif.setExposureBiasValue(reader.nextDouble());
                    } else if (name.equals("GPSProcessingMethod")) {
                        exif.setGPSProcessingMethod(reader.nextString());
                    } else if (name.equals("GPSLatitudeRef")) {
                        exif.setGPSLatitudeRef(reader.nextString());
                    } else if (name.equals("GPSLatitude")) {
                        exif.setGPSLatitude(reader.nextDouble());
                    } else if (name.equals("GPSLongitudeRef")) {
                        exif.setGPSLongitudeRef(reader.nextString());
                    } else if (name.equals("GPSLongitude")) {
                        exif.setGPSLongitude(reader.nextDouble());
                    } else if (name.equals("Make")) {
                        exif.setMake(reader.nextString());
                    } else if (name.equals("Model")) {
                        exif.setModel(reader.nextString());
                    } else if (name.equals("Software")) {
                        exif.setSoftware(reader.nextString());
                    } else if (name.equals("Copyright")) {
                        exif.setCopyright(reader.nextString());
                    } else if (name.equals("MakerNote")) {
                        exif.setMakerNote(reader.nextString());
                    } else {
                        // Skips the entire value of an unrecognised key, nested objects and arrays
                        // included, so the loop stays aligned on the next name.
                        reader.skipValue();
                    }
                }
            }
            // Consumes the closing brace so the caller's reader continues after this object.
            reader.endObject();
        }
        return exif;
    }
}
