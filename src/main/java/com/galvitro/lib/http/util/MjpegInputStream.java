/*
 * Reads a multipart MJPEG stream from an HTTP connection one JPEG frame per call. The constructor
 * takes the part boundary from the Content-Type header. Each readMjpegFrame call scans lines until
 * one contains the boundary, reads the part headers up to a blank line, then takes the body either
 * as exactly Content-Length bytes via readContent or, without a length, by walking JPEG markers in
 * readJpeg until the end-of-image pair. All readers share one stream, so each call starts where
 * the last one stopped.
 */
package com.galvitro.lib.http.util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.PushbackInputStream;
import java.net.HttpURLConnection;
import java.util.Locale;
import java.util.regex.Pattern;

public class MjpegInputStream extends DataInputStream {
    /**
     * Buffer size used when a part has no Content-Length, 102400 bytes; it also caps the initial
     * capacity in readContent.
     */
    private static final int FRAME_MAX_LENGTH = 100 * 1024;
    private final String CONTENT_LENGTH = "content-length";
    private static final byte EOI = (byte) 0xD9;
    /**
     * SOI and SOS are two-byte markers held as chars so they compare directly with the big-endian
     * value readChar returns.
     */
    private static final char SOI = (char) 0xFFD8;
    private static final char SOS = (char) 0xFFDA;

    private static final String CONTENT_TYPE = "content-type";
    private String boundary;
    // line buffer
    private char[] lineBuffer;

    public MjpegInputStream(HttpURLConnection connection) throws IOException {
        super(new BufferedInputStream(connection.getInputStream()));
        String contentType = connection.getHeaderField("Content-Type");
        String _boundary = "boundary=";
        if (contentType != null) {
            contentType = contentType.trim();
        } else {
            throw new IOException("unknown Conetnt-Type");
        }
        int boundaryIdx = contentType.indexOf(_boundary);
        // Everything after "boundary=" to the end of the header becomes the boundary with double
        // quotes removed, e.g. boundary="frame" gives frame.
        boundary = contentType.substring(boundaryIdx + _boundary.length()).replace("\"", "");
    }

    /**
     * read header data.
     *
     * @throws IOException IOException.
     */
    private String readHeaderString() throws IOException {
        char[] buf = lineBuffer;
        if (buf == null) {
            // The line buffer is created on first use and kept between calls.
            buf = lineBuffer = new char[128];
        }
        int room = buf.length;
        int offset = 0;

        while (true) {
            int c = in.read();
            switch (c) {
            case -1:
            case '\n':
                break;
            // A lone '\r' also ends a line; the byte after it is pushed back unless it is '\n' or
            // end of stream, and the stream is wrapped in a PushbackInputStream the first time so
            // later reads see that byte.
            case '\r':
                int c2 = in.read();
                if (c2 != '\n' && c2 != -1) {
                    if (!(in instanceof PushbackInputStream)) {
                        this.in = new PushbackInputStream(in);
                    }
                    ((PushbackInputStream) in).unread(c2);
                }
                break;
            default:
                // room counts free slots; when it goes negative the buffer is replaced by one 128
                // chars longer than the text so far, and room is set one lower for the char
                // written next.
                if (--room < 0) {
                    buf = new char[offset + 128];
                    room = buf.length - offset - 1;
                    System.arraycopy(lineBuffer, 0, buf, 0, offset);
                    lineBuffer = buf;
                }
                buf[offset++] = (char) c;
                continue;
            }
            // Null means end of stream with nothing read; a blank line returns an empty string,
            // which ends the header loop.
            if (c == -1 && offset == 0) {
                return null;
            }
            return String.copyValueOf(buf, 0, offset);
        }
    }

    /**
     * Read a frame.
     *
     * @return frame data.
     * @throws IOException IOException.
     */
    public byte[] readMjpegFrame() throws IOException {
        byte[] frameData = null;
        int contentLength = -1;
        boolean isJpegContens = false;

        String header = null;
        do {
            header = readHeaderString();
            if (header == null) {
                // End of stream before any boundary line is an error, unlike end of stream inside
                // the headers, which returns null.
                throw new IOException();
            }
        } while (header.trim().indexOf(boundary) == -1);

        do {
            header = readHeaderString();
            if (header == null) {
                return frameData;
            }
            header = header.trim();
            if (header.toLowerCase(Locale.ENGLISH).startsWith(CONTENT_TYPE)) {
                // A part that is not image/jpeg yields null with its body unread; the next call
                // passes over that body while looking for the boundary.
                if (!header.endsWith("image/jpeg")) {
                    return frameData;
                }
                isJpegContens = true;
            } else if (header.toLowerCase(Locale.ENGLISH).startsWith(CONTENT_LENGTH)) {
                // "Content-Length: 1234" splits into "Content-Length" and "1234".
                String[] split = Pattern.compile("[:\\s]+").split(header);
                contentLength = Integer.parseInt(split[1]);
                // Minus one is accepted and is handled the same as no length header.
                if (contentLength < -1) {
                    throw new IOException("Invalid Content-Length: " + contentLength);
                }
            }
        } while (!header.isEmpty());

        if (isJpegContens) {
            if (contentLength < 0) {
                // In this case the returned array is always 102400 bytes long; bytes after the
                // end-of-image marker stay zero.
                frameData = new byte[FRAME_MAX_LENGTH];
                readJpeg(frameData, frameData.length);
            } else {
                frameData = readContent(contentLength);
            }
        }

        return frameData;
    }

    /**
     * Read the given number of bytes, growing the buffer as data arrives.
     */
    private byte[] readContent(int length) throws IOException {
        // Exactly length bytes are read; a stream ending early raises EOFException, and a length
        // of zero returns an empty array.
        ByteArrayOutputStream content = new ByteArrayOutputStream(Math.min(length, FRAME_MAX_LENGTH));
        byte[] chunk = new byte[8192];
        int remaining = length;
        while (remaining > 0) {
            int count = read(chunk, 0, Math.min(chunk.length, remaining));
            if (count < 0) {
                throw new EOFException();
            }
            content.write(chunk, 0, count);
            remaining -= count;
        }
        return content.toByteArray();
    }

    /**
     * Read Jpeg data.
     */
    private void readJpeg(byte[] out, int max_length) throws IOException {
        int len = 0;

        short tmpLength = 0;
        int segmentLen = 0;
        byte[] tmpSegmentData = null;

        // SOI
        char tmpCode = readChar();
        if (tmpCode != SOI) {
            throw new InvalidObjectException("SOI not found.");
        }
        System.arraycopy(char2bytes(tmpCode), 0, out, len, 2);
        len += 2;

        do {
            try {
                tmpCode = readChar();

                // JPEGMarkerSegment
                byte[] tmpb = char2bytes(tmpCode);
                // Every segment must start with a marker whose first byte is 0xFF.
                if (tmpb[0] != (byte) 0xFF) {
                    throw new InvalidObjectException(
                        "not JpegMarkerSegment format.[" + tmpb[0] + "][" + tmpb[1] + "]");
                }

                tmpLength = readShort();
                // The length is unsigned and counts its own two bytes, so 0x0043 means 67 with 65
                // payload bytes to read.
                segmentLen = shortToInt(tmpLength);

                if ((tmpSegmentData == null) || (tmpSegmentData.length < segmentLen)) {
                    tmpSegmentData = new byte[segmentLen];
                }

                // Besides the minimum, this keeps the marker, length and payload inside the output
                // buffer.
                if (segmentLen < 2 || len + 2 + segmentLen > max_length) {
                    throw new InvalidObjectException("Invalid segment data length." + segmentLen);
                }

                int rlen = 0;
                while (rlen < segmentLen - 2) {
                    int count = read(tmpSegmentData, rlen, segmentLen - 2 - rlen);
                    if (count < 0) {
                        throw new EOFException();
                    }
                    rlen += count;
                }

                System.arraycopy(char2bytes(tmpCode), 0, out, len, 2);
                len += 2;

                System.arraycopy(char2bytes((char) tmpLength), 0, out, len, 2);
                len += 2;

                if (segmentLen >= 2) {
                    System.arraycopy(tmpSegmentData, 0, out, len, segmentLen - 2);
                    len += segmentLen - 2;
                }
            } catch (IOException e) {
                e.printStackTrace();
                // Every IOException in the segment loop, including the InvalidObjectException and
                // EOFException thrown above, is replaced by this one with a generic message.
                throw new InvalidObjectException("readJpeg failed");
            }
        } while (tmpCode != SOS);


        // After the start-of-scan segment, compressed data is copied byte by byte until 0xFF is
        // followed by 0xD9; the bound leaves room for both bytes of a pair.
        while (len <= (max_length - 2)) {
            byte b = readByte();
            out[len++] = b;
            if ((b & 0xFF) == 0xFF) {
                b = readByte();
                out[len++] = b;
                if ((b & 0xFF) == (EOI & 0xFF)) {
                    return;
                }
            }
        }
        throw new InvalidObjectException("Invalid image data.");
    }

    /**
     * @param i short.
     * @return int.
     */
    private static int shortToInt(short i) {
        // Masking gives the unsigned value, e.g. (short) 0xFFFE becomes 65534 rather than -2.
        return (int) (0xFFFF & i);
    }

    /**
     * @param c char.
     * @return byte [].
     */
    private static byte[] char2bytes(char c) {
        // High byte first, so 0xFFD8 becomes {0xFF, 0xD8}.
        return new byte[]{(byte) (c >> 8), (byte) (c & 0xFF)};
    }
}
