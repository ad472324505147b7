/*
 * Reads fixed-size top-bottom correction records in sequence from an RDTD box in a movie file.
 * Construction opens the file, skips to the box contents and parses a SensorDataHeader for the
 * record count and sampling rate. Each getTopBottomCorrection call then reads the next 16-byte
 * record, and setReadPosition moves to the record for a playing time, reopening the file when
 * moving backwards. currentFramePosition counts records consumed and must stay in step with the
 * file offset.
 */
package com.galvitro.lib.rexif;

import com.galvitro.lib.rexif.entity.BoxType;
import com.galvitro.lib.rexif.entity.Mp4Box;
import com.galvitro.lib.rexif.entity.SensorDataHeader;
import com.galvitro.lib.rexif.entity.TopBottomCorrection;
import com.galvitro.lib.rexif.util.FileReader;

import java.io.File;
import java.io.IOException;

public class MovieTopBottomCorrectionReader {
    private FileReader openedFile = null;
    private File file;
    private long startAddress;
    private SensorDataHeader header;
    private TopBottomCorrection currentCorrection;
    private static final int CORRECTION_SIZE = 16;
    private int currentFramePosition;
    private int totalCorrectionCount;
    private int samplingRate;

    /**
     * @param file File
     * @param box  Mp4Box
     * @throws IOException        IOException
     * @throws Mpeg4ReadException Mpeg4ReadException
     */
    public MovieTopBottomCorrectionReader(File file, Mp4Box box) throws IOException,
                                                                        Mpeg4ReadException {
        // Any other box type is rejected before the file is opened.
        if (!box.getType().equals(BoxType.RDTD)) {
            throw new Mpeg4ReadException();
        }

        currentCorrection = new TopBottomCorrection();
        currentFramePosition = 0;

        this.file = file;
        this.startAddress = box.getStartAddress();
        boolean opened = false;
        try {
            openTopBottomCorrection();
            openHeader();
            opened = true;
        } finally {
            // If opening or header parsing throws, the file is closed here so a failed constructor
            // does not leave it open.
            if (!opened) {
                close();
            }
        }
    }

    /**
     * @throws IOException IOException
     */
    public void close() throws IOException {
        if (openedFile != null) {
            openedFile.close();
            openedFile = null;
        }
    }

    /**
     * @return TopBottomCorrection
     * @throws IOException        IOException
     * @throws Mpeg4ReadException Mpeg4ReadException
     */
    public TopBottomCorrection getTopBottomCorrection() throws IOException, Mpeg4ReadException {
        readTopBottomCorrection();

        return currentCorrection;
    }

    /**
     * @param playingTime int
     * @throws IOException        IOException
     * @throws Mpeg4ReadException Mpeg4ReadException
     */
    public void setReadPosition(int playingTime) throws IOException, Mpeg4ReadException {
        // samplingRate is in records per second: playingTime 1000 with samplingRate 50 gives
        // frame 50.
        int framePosition = (int) ((long) playingTime * samplingRate / 1000);

        // The reader can only skip forward, so going back reopens the file and skips from the
        // first record.
        if (currentFramePosition > framePosition) {
            reOpen();
            skipCorrection(framePosition);
        } else if (currentFramePosition < framePosition) {
            skipCorrection(framePosition - currentFramePosition);
        }

        currentFramePosition = framePosition;
    }

    /**
     * @throws IOException        IOException
     * @throws Mpeg4ReadException Mpeg4ReadException
     */
    public void reOpen() throws IOException, Mpeg4ReadException {
        // openTopBottomCorrection resets the position to 0; the header is then skipped as one
        // 16-byte block rather than parsed again, and its saved byte order is reapplied.
        openTopBottomCorrection();
        skipHeader();

        openedFile.setOrder(header.getOrder());
    }

    /**
     * @return correction interval time
     */
    public int getCorrectionIntervalTime() {
        // Whole milliseconds between records: a sampling rate of 50 gives 20, and a rate of 0
        // throws ArithmeticException.
        return 1000 / samplingRate;
    }

    /**
     * @throws IOException        IOException
     * @throws Mpeg4ReadException Mpeg4ReadException
     */
    private void openTopBottomCorrection() throws IOException, Mpeg4ReadException {
        if (openedFile != null) {
            openedFile.close();
        }
        currentFramePosition = 0;

        openedFile = new FileReader(file);
        // The first 8 bytes from the box start are skipped to reach its contents.
        openedFile.skip(startAddress + 8);
    }

    /**
     * @throws IOException IOException
     */
    private void openHeader() throws IOException {
        header = new SensorDataHeader(openedFile);
        totalCorrectionCount = header.getEntries();
        samplingRate = header.getSamplingRate();
    }

    /**
     * @throws IOException IOException
     */
    private void skipHeader() throws IOException {
        openedFile.skip(CORRECTION_SIZE);
    }

    /**
     * @param framePosition framePosition
     * @throws IOException IOException
     */
    private void skipCorrection(int framePosition) throws IOException {
        // Each record is 16 bytes, so skipping 50 records moves 800 bytes.
        openedFile.skip(framePosition * CORRECTION_SIZE);
        currentFramePosition = framePosition;
    }

    /**
     * @throws IOException IOException
     */
    private void readTopBottomCorrection() throws IOException {
        // The counter moves before reading, so at most totalCorrectionCount records can be read
        // after opening.
        currentFramePosition++;
        if (currentFramePosition > totalCorrectionCount) {
            throw new IOException();
        }
        // A record holds x, y and z as 2-byte values, 2 skipped bytes, then an 8-byte time stamp;
        // the same TopBottomCorrection object is filled each time, so a result returned earlier
        // changes on the next read.
        currentCorrection.setX(openedFile.read2Byte());
        currentCorrection.setY(openedFile.read2Byte());
        currentCorrection.setZ(openedFile.read2Byte());
        openedFile.skip(2);

        currentCorrection.setTimeStamp(openedFile.readByteArray(8));
    }
}
