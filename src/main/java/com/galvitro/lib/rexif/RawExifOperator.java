/*
 * Loads a JPEG file into memory twice: once as a raw byte copy, and once as its marker segments
 * from SOI through SOS plus the bytes that follow. It then rewrites that same file from those
 * in-memory copies. The constructor does all of the reading, so every write method works from the
 * state captured at construction. copyExifTo parses the destination and then rewrites it with this
 * file's APP1 segments; clearMakerNote finds the MakerNote bytes and rewrites the file with them
 * set to zero. Writing truncates the file, which is why everything needed is already held in
 * memory before an output stream opens.
 */
package com.galvitro.lib.rexif;

import com.galvitro.lib.rexif.entity.EntryField;
import com.galvitro.lib.rexif.entity.JpegImageData;
import com.galvitro.lib.rexif.entity.JpegMarkerSegment;
import com.galvitro.lib.rexif.util.DataProcessingUtil;
import com.galvitro.lib.rexif.util.FieldDataAnalizer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Parser for exif info.
 * <br>
 */
public class RawExifOperator {
    
    private File file;
    
    /**
     * Whole-file snapshot taken at construction; writeZeros rebuilds the file from it.
     */
    private byte[] rawBytes;
    
    /**
     * Segments in file order, from the first one after SOI up to and including the SOS segment.
     */
    private List<JpegMarkerSegment> jpegMarkerSegments;
    
    /**
     * All bytes after the SOS segment header, with the count that the single read call returned.
     */
    private JpegImageData jpegImageData;
    
    /**
     * @return rawBytes
     */
    public byte[] getRawBytes() {
        // Returns the internal array itself, not a copy.
        return rawBytes;
    }

    /**
     * @return jpegMarkerSegments
     */
    public List<JpegMarkerSegment> getJpegMarkerSegments() {
        return jpegMarkerSegments;
    }

    /**
     * @return jpegImageData
     */
    public JpegImageData getJpegImageData() {
        return jpegImageData;
    }

    /**
     * Constructor
     * @param file
     * @throws IOException if error from read/write Exif.
     * @throws ExifReadException
     */
    public RawExifOperator(File file) throws IOException, ExifReadException {
    	this.file = file;
        this.jpegMarkerSegments = new ArrayList<JpegMarkerSegment>();
        this.jpegImageData = new JpegImageData();
        read();
    }
    
    /**
     * Copy Exif from this EXIF object to destination file.
     * @param dst
     * @throws IOException if error from read/write Exif.
     * @throws ExifReadException
     */
    public void copyExifTo(File dst) throws IOException, ExifReadException {
        // Constructing the destination operator reads it fully into memory first. Only then does
        // writeJpegMarkerSegments open and truncate it, so the destination's own segments and
        // image data survive the rewrite.
        new RawExifOperator(dst).writeJpegMarkerSegments(this.jpegMarkerSegments);
    }
    
    /**
     * Read Exif info from the file.
     * @throws IOException if error from read/write Exif.
     * @throws ExifReadException
     */
    private void read() throws IOException, ExifReadException {
        readRawBytes();
        readJpegMarkerSegmentsAndImageData();
    }
    
    private void readRawBytes() throws IOException {
        DataInputStream in = null;
        try {
            in = new DataInputStream(
                    new BufferedInputStream(
                            new FileInputStream(this.file)));
            // The buffer is sized from the file length cast to int, so the whole file must fit in
            // one array.
            this.rawBytes = new byte[(int) this.file.length()];
            in.read(this.rawBytes);
        } finally {
            if (in != null) {
                in.close();
            }
        }
    }
    
    private void readJpegMarkerSegmentsAndImageData() throws IOException, ExifReadException {
        DataInputStream in = null;
        try {
            in = new DataInputStream(
                    new BufferedInputStream(
                            new FileInputStream(this.file)));
            char currentMarker;
            // readChar takes two bytes big-endian, which is the byte order JPEG uses for markers
            // and lengths.
            currentMarker = in.readChar();
            // SOI
            if ('\uffd8' != currentMarker) {
                throw new ExifReadException("SOI not found.");
            }
            // Tracks nested SOI markers; an SOS decrements it, and the loop condition also stops
            // at the first SOS.
            int soiCount = 1;
            do {
                currentMarker = in.readChar();
                // SOI / SOS
                if('\uffd8' == currentMarker){
                    ++soiCount;    
                }else if('\uffda' == currentMarker){
                    --soiCount;
                }
                // The length field counts its own two bytes, so a value of 16 leaves 14 data
                // bytes; a value below 2 cannot be valid.
                char currentMarkerSegmentLength = in.readChar();
                if (currentMarkerSegmentLength < 2) {
                    throw new ExifReadException("Invalid marker segment length.");
                }
                byte[] currentMarkerSegmentData
                        = new byte[currentMarkerSegmentLength - 2];
                in.read(currentMarkerSegmentData);
                final JpegMarkerSegment markerSegment = new JpegMarkerSegment();
                markerSegment.setMarker(currentMarker);
                markerSegment.setLength(currentMarkerSegmentLength);
                markerSegment.setData(currentMarkerSegmentData);
                this.jpegMarkerSegments.add(markerSegment);
            } while ('\uffda' != currentMarker && soiCount > 0);
            // After SOS the data has no length prefix, so it is read in one call into a buffer the
            // size of the whole file, and the returned count is kept as the real size.
            byte[] imageData = new byte[(int) this.file.length()];
            int imageDataSize = in.read(imageData);
            jpegImageData.setData(imageData);
            jpegImageData.setSize(imageDataSize);
        } finally {
            if (in != null) {
                in.close();
            }
        }
    }
    
    private void writeJpegMarkerSegments(List<JpegMarkerSegment> jpegMarkerSegments) 
            throws IOException {
        DataOutputStream out = null;
        try {
            out = new DataOutputStream(
                    new BufferedOutputStream(
                            new FileOutputStream(this.file)));
            // SOI
            out.writeChar('\uffd8');
            // write APP1 of jpegMarkerSegments
            for (final JpegMarkerSegment markerSegment : jpegMarkerSegments) {
                char currentMarker = markerSegment.getMarker();
                char currentMarkerSegmentLength = markerSegment.getLength();
                byte[] currentMarkerSegmentData = markerSegment.getData();
                // Only APP1 segments are taken from the source list, so the source's Exif replaces
                // the destination's; APP0 is written from neither list.
                if ('\uffe1' == currentMarker) {
                    out.writeChar(currentMarker);
                    out.writeChar(currentMarkerSegmentLength);
                    out.write(currentMarkerSegmentData);
                }
            }
            // write other than APP0 and APP1 of this.jpegMarkerSegments
            for (final JpegMarkerSegment markerSegment : this.jpegMarkerSegments) {
                char currentMarker = markerSegment.getMarker();
                char currentMarkerSegmentLength = markerSegment.getLength();
                byte[] currentMarkerSegmentData = markerSegment.getData();
                // The destination keeps all its other segments in their original order, which
                // leaves SOS last, directly before the image data.
                if ('\uffe0' != currentMarker
                        && '\uffe1' != currentMarker) {
                    out.writeChar(currentMarker);
                    out.writeChar(currentMarkerSegmentLength);
                    out.write(currentMarkerSegmentData);
                }
            }
            out.flush();
            
            // Image data is written in 1024-byte blocks; for a size of 2500 the writes are 1024,
            // 1024 and 452 bytes, and an offset of 3072 ends the loop.
            int offset = 0;
            int blockWithSoiOfImageData = 1024;
            do {
                out.write(jpegImageData.getData(), offset,
                        Math.min(blockWithSoiOfImageData, 
                                jpegImageData.getSize() - offset));
                offset += blockWithSoiOfImageData;
                out.flush();
            } while(jpegImageData.getSize() > offset);
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }
    
    /**
     * Clear makernote in EXIF.
     * @throws IOException if error from read/write Exif.
     * @throws ExifReadException
     */
    public void clearMakerNote() 
    		throws IOException, ExifReadException {
        // ExifReader reads the file on its own, while the zeroing is applied to rawBytes, which
        // holds the same file as captured at construction.
        ExifReader exifReader = new ExifReader(file);
        // MakerNote tag (0x927C)
        EntryField makerNoteEntryField = 
            exifReader.getExifIfd().getEntryField((short) -28036);
        // The entry's offset field is read as a long starting at byte 0, and getDataLength gives
        // the number of MakerNote bytes to clear.
        long offset = DataProcessingUtil.byteToLong(
                makerNoteEntryField.getOffset(), 0);
        int size = FieldDataAnalizer.getDataLength(makerNoteEntryField);
        // the offset is relative to the TIFF header, which follows the "Exif\0\0" identifier of the Exif APP1 segment
        long tiffHeaderStart = 2;
        // The count starts at 2 for SOI and, for each segment before the Exif APP1, adds 2 for the
        // marker plus the length field, which already includes its own bytes; SOI followed by an
        // APP0 of length 16 puts the Exif segment at offset 20.
        for (final JpegMarkerSegment markerSegment : this.jpegMarkerSegments) {
            byte[] segmentData = markerSegment.getData();
            if ('\uffe1' == markerSegment.getMarker() && segmentData.length >= 6
                    && segmentData[0] == 'E' && segmentData[1] == 'x'
                    && segmentData[2] == 'i' && segmentData[3] == 'f') {
                break;
            }
            tiffHeaderStart += 2 + markerSegment.getLength();
        }
        // Adding 10 skips the APP1 marker, its length field and the six-byte Exif identifier; with
        // tiffHeaderStart 20 and a MakerNote offset of 512, the zeros start at file offset 542.
        long dataStartOffset = offset + tiffHeaderStart + 10;
        writeZeros((int) dataStartOffset, size);
    }
    
    /**
     * Write 0 to image file.
     * @param start
     * @param length
     * @throws IOException
     */
    private void writeZeros(int start, int length) throws IOException {
        DataOutputStream out = null;
        try {
            out = new DataOutputStream(
                    new BufferedOutputStream(
                            new FileOutputStream(this.file)));
            byte[] data = new byte[length];
            Arrays.fill(data, (byte) 0);
            // The prefix up to start is copied unchanged, then zeros replace the span, then the
            // tail from start + length follows in 1024-byte blocks, so the file size stays the
            // same.
            out.write(rawBytes, 0, start);
            out.write(data);
            out.flush();
            
            int offset = start + length;
            int blockWithSoiOfImageData = 1024;
            do {
                out.write(rawBytes, offset,
                        Math.min(blockWithSoiOfImageData, 
                                rawBytes.length - offset));
                offset += blockWithSoiOfImageData;
                out.flush();
            } while(rawBytes.length > offset);
        } finally {
            if (out != null) {
                out.close();
            }
        }
    }
}
