/*
 * Decides whether an MP4's H.264 track is full range by finding its avcC box and handing the first
 * sequence parameter set to AVCCParser. For a File, the mp4parser IsoFile tree is searched by box
 * path. For a URL, the stream is read box header by box header down to the sample description, its
 * bytes are buffered, and that buffer is scanned for an avcC box, which is then parsed into an
 * AvcConfigurationBox. Missing boxes, an empty SPS list and SPS parse errors yield false.
 */
package com.galvitro.movie.mp4;

import android.util.Log;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.Box;
import com.googlecode.mp4parser.DirectFileReadDataSource;
import com.googlecode.mp4parser.util.Path;
import com.mp4parser.iso14496.part15.AvcConfigurationBox;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;
import java.util.NoSuchElementException;

public class MP4Reader {

    private final static String AVCC_PATH = "/moov/trak/mdia/minf/stbl/stsd/avc1/avcC";

    private MP4Reader() { }

    /**
     * Determine if video is full range
     */
    public static boolean isVideoFullRange(final File file) throws IOException {

        DirectFileReadDataSource dataSource = new DirectFileReadDataSource(file);
        IsoFile isoFile;
        try {
            // The data source is closed here only when construction fails; on success it stays
            // open while the IsoFile is used.
            isoFile = new IsoFile(dataSource);
        } catch (IOException | RuntimeException e) {
            dataSource.close();
            throw e;
        }

        try {
            List<Box> avcCBoxes = Path.getPaths(isoFile, AVCC_PATH);
            if (avcCBoxes.size() < 1) {
                return false;
            }
            // Only the first avcC the path lookup lists is used.
            AvcConfigurationBox avcc = (AvcConfigurationBox) avcCBoxes.get(0);
            return isVideoFullRange(avcc);
        } catch (NoSuchElementException e) {
            Log.d("MP4Reader", "isVideoFullRange", e);
        } finally {
            isoFile.close();
        }

        return false;
    }

    /**
     * Determine if video is full range
     */
    public static boolean isVideoFullRange(final URL url) throws IOException {

        ByteBuffer avc1 = fetchAvc1(url);
        if (null == avc1) {
            return false;
        }
        ByteBuffer avcc = findAvcC(avc1);
        if (null == avcc) {
            return false;
        }
        AvcConfigurationBox avccBox = new AvcConfigurationBox();
        avccBox._parseDetails(avcc);
        return isVideoFullRange(avccBox);
    }

    /**
     * Parses only the first SPS; any exception from the parse, including an out-of-range read when
     * the SPS ends early, is logged and reported as false.
     */
    private static boolean isVideoFullRange(final AvcConfigurationBox avcc) {

        boolean fullRange = false;
        List<byte[]> spsList = avcc.getSequenceParameterSets();
        if (spsList.size() <= 0) {
            return false;
        } else {
            // parse sps
            try {
                fullRange = AVCCParser.readVideoFullRangeFlagFromSPS(ByteBuffer.wrap(spsList.get(0)));
            } catch (Exception e) {
                Log.w("AVCCParser", "Parse failed.", e);
            }
        }
        return fullRange;
    }

    private static ByteBuffer fetchAvc1(final URL url) throws IOException {

        // Splitting on '/' yields an empty first element; subList(1, size - 2) drops it and the
        // last two names, leaving moov through stsd, so the returned bytes are the sample
        // description contents and findAvcC locates avcC inside them.
        List<String> boxes = Arrays.asList(MP4Reader.AVCC_PATH.split("/"));
        boxes = boxes.subList(1, boxes.size() - 2);

        InputStream is = url.openStream();
        try {
            // Long.MAX_VALUE lets the top-level search run until the stream ends or a box header
            // is bad.
            return find(is, Long.MAX_VALUE, boxes);
        } finally {
            is.close();
        }
    }

    /**
     * Walks sibling boxes within length bytes, reading each 8-byte header, skipping boxes that
     * don't match and recursing into a match with the remaining names. When the last name matches,
     * readBox returns up to size bytes that follow its header. A short header, a size below 8
     * (including 0 and 1) or above Integer.MAX_VALUE, or an unfinished skip ends the search with
     * null.
     */
    private static ByteBuffer find(final InputStream is, final long length, final List<String> boxes) throws IOException {

        ByteBuffer result = null;

        long offset = 0;
        while (offset < length) {
            ByteBuffer sizeBuf = ByteBuffer.allocate(8);
            int got = 0;
            for (int n; got < 8 && (n = is.read(sizeBuf.array(), got, 8 - got)) >= 0; ) {
                got += n;
            }
            if (got < 8) {
                result = null;
                break;
            }
            final long size = sizeBuf.getInt() & 0xffffffffL;
            if (size < 8 || size > Integer.MAX_VALUE) {
                result = null;
                break;
            }
            final String name = new String(sizeBuf.array(), 4, 4, Charset.forName("ISO-8859-1"));
            if (name.equals(boxes.get(0))) {
                if (boxes.size() > 1) {
                    result = find(is, size, boxes.subList(1, boxes.size()));
                    if (null != result) {
                        return result;
                    } else {
                        offset += size;
                    }
                } else {
                    result = readBox(is, size);
                    if (null == result) {
                        break;
                    }
                    return result;
                }
            } else {
                // InputStream.skip may return 0 before the end, so a single read tells end of
                // stream (stop) from a stalled skip (count one byte).
                long toSkip = size - 8;
                while (toSkip > 0) {
                    long n = is.skip(toSkip);
                    if (n <= 0) {
                        if (is.read() < 0) {
                            break;
                        }
                        n = 1;
                    }
                    toSkip -= n;
                }
                if (toSkip > 0) {
                    result = null;
                    break;
                }
                offset += size;
            }
        }

        return result;
    }

    /**
     * Returns null only if the stream ends before any byte is read; a partial read returns what
     * was gathered.
     */
    private static ByteBuffer readBox(final InputStream is, final long size) throws IOException {

        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final byte[] chunk = new byte[8192];
        long remaining = size;
        while (remaining > 0) {
            final int n = is.read(chunk, 0, (int) Math.min(chunk.length, remaining));
            if (n < 0) {
                if (out.size() == 0) {
                    return null;
                }
                break;
            }
            out.write(chunk, 0, n);
            remaining -= n;
        }
        return ByteBuffer.wrap(out.toByteArray());
    }


    /**
     * Slides through the buffer one byte at a time, treating each offset as a possible 8-byte box
     * header, and copies out the payload of the first one typed avcC whose size fits in what
     * remains. Reading through array() works because the buffer comes from readBox, which wraps a
     * byte array.
     */
    private static ByteBuffer findAvcC(ByteBuffer byteBuffer) {

        ByteBuffer result;

        try {
            while (byteBuffer.hasRemaining()) {
                ((Buffer) byteBuffer).mark();
                final long boxSize = byteBuffer.getInt() & 0xffffffffL;
                byte[] boxTypeBuff = new byte[4];
                byteBuffer.get(boxTypeBuff);
                String boxType = new String(boxTypeBuff, Charset.forName("ISO-8859-1"));
                if (!boxType.equals("avcC") || boxSize < 8 || boxSize - 8 > byteBuffer.remaining()) {
                    ((Buffer) byteBuffer).reset();
                    byteBuffer.get();
                } else {
                    result = ByteBuffer.allocate((int)boxSize - 8);
                    result.put(byteBuffer.array(), byteBuffer.position(), (int)boxSize - 8);
                    ((Buffer) result).rewind();
                    return result;
                }
            }
        } catch(BufferUnderflowException e) {
            // ran out of data before an avcC box was found
        }

        result = null;
        return result;
    }
}
