/*
 * Reads dual-fisheye parameters from an MP4 movie whose first user-data box inside the movie box
 * holds RDT1, RDT2 and RDT5 child boxes. The payloads of these boxes become two affine tables and
 * an accelerometer stream. The static read opens a reader, checks isDualfisheye, then reads the
 * payloads through a separate RandomAccessFile positioned at each box's offset, and closes the
 * parsed file in every case. readOrNull turns I/O failures into null with a warning, so callers
 * get null both for movies without these boxes and for read errors.
 */
package com.galvitro.dualfisheye;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.MovieBox;
import com.coremedia.iso.boxes.UnknownBox;
import com.coremedia.iso.boxes.UserDataBox;
import com.googlecode.mp4parser.DirectFileReadDataSource;
import com.galvitro.dualfisheye.accelsensor.AccelSensorStreamEmbed;
import com.galvitro.dualfisheye.affinetable.AffineTableFactory;
import com.galvitro.util.Logger;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;

public class DualfisheyeParametersReader implements Closeable {
    private static Logger LOG = new Logger(DualfisheyeParametersReader.class.getSimpleName());

    private File movieFile;
    private IsoFile isoFile;

    /**
     * Returns null when the three boxes are absent. The finally block closes the reader on that
     * early return and on exceptions; a null reader means the constructor threw, and the
     * constructor closes its own data source.
     */
    public static DualfisheyeParameters read(File movieFile) throws IOException {
        DualfisheyeParametersReader reader = null;
        try {
            reader = new DualfisheyeParametersReader(movieFile);
            if (!reader.isDualfisheye()) {
                return null;
            }
            return reader.read();
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
    }

    public static DualfisheyeParameters readOrNull(File movieFile) {
        try {
            return read(movieFile);
        } catch (IOException e) {
            LOG.w("Reading failed: ", e);
            return null;
        }
    }

    /**
     * If IsoFile parsing throws, the data source is closed here, because close() cannot be called
     * on a reader that was never constructed.
     */
    public DualfisheyeParametersReader(File movieFile) throws IOException {
        this.movieFile = movieFile;
        DirectFileReadDataSource dataSource = new DirectFileReadDataSource(movieFile);
        try {
            this.isoFile = new IsoFile(dataSource);
        } catch (IOException | RuntimeException e) {
            dataSource.close();
            throw e;
        }
    }

    @Override
    public void close() throws IOException {
        isoFile.close();
    }

    /**
     * Searches only the first user-data box and returns true as soon as all three types have been
     * seen, in any order. Returns false if the movie box, the user-data box or any one of the
     * types is missing.
     */
    public boolean isDualfisheye() {
        MovieBox moov = isoFile.getMovieBox();
        if (moov == null) {
            return false;
        }

        List<UserDataBox> udtas = moov.getBoxes(UserDataBox.class);
        if (udtas.size() <= 0) {
            return false;
        }

        boolean rdt1 = false;
        boolean rdt2 = false;
        boolean rdt5 = false;
        for (UnknownBox unknownBox : udtas.get(0).getBoxes(UnknownBox.class)) {
            switch (unknownBox.getType()) {
            case "RDT1":
                rdt1 = true;
                break;
            case "RDT2":
                rdt2 = true;
                break;
            case "RDT5":
                rdt5 = true;
                break;
            default:
                // Other box types skip the completeness check, since they cannot change the flags.
                continue;
            }
            if (rdt1 && rdt2 && rdt5) {
                return true;
            }
        }

        return false;
    }

    /**
     * Unlike isDualfisheye, this method indexes the first movie and user-data boxes directly, so
     * it expects isDualfisheye to have returned true; on an empty list, get(0) throws.
     */
    public DualfisheyeParameters read() throws IOException, NullPointerException {

        RandomAccessFile raf = new RandomAccessFile(movieFile, "r");
        try {
            MovieBox moov = isoFile.getBoxes(MovieBox.class).get(0);
            UserDataBox udta = moov.getBoxes(UserDataBox.class).get(0);

            byte[] afnBox_A = null;
            byte[] afnBox_B = null;
            byte[] accelSensorStream = null;

            for (UnknownBox unknownBox : udta.getBoxes(UnknownBox.class)) {
                if (unknownBox.getType().equals("RDT1")) {
                    // An ISO box header is 8 bytes (a 4-byte size and a 4-byte type), so a size of
                    // 8 or less has no payload.
                    if (unknownBox.getSize() <= 8) {
                        throw new IOException("RDT1 data is no data.");
                    }
                    afnBox_A = getData(raf, unknownBox);
                } else if (unknownBox.getType().equals("RDT2")) {
                    if (unknownBox.getSize() <= 8) {
                        throw new IOException("RDT2 data is no data.");
                    }
                    afnBox_B = getData(raf, unknownBox);
                } else if (unknownBox.getType().equals("RDT5")) {
                    if (unknownBox.getSize() <= 8) {
                        throw new IOException("RDT5 data is no data.");
                    }
                    accelSensorStream = getData(raf, unknownBox);
                }
                // Stops at the first complete set, so later duplicates are ignored. A duplicate
                // that appears before the set is complete overwrites the earlier payload.
                if (afnBox_A != null && afnBox_B != null && accelSensorStream != null) {
                    break;
                }
            }

            if (afnBox_A == null || afnBox_B == null || accelSensorStream == null) {
                throw new IOException("RDT1 or RDT2 or RDT5 is not found.");
            }

            AccelSensorStreamEmbed accelSensorStreamEmbed = new AccelSensorStreamEmbed();
            accelSensorStreamEmbed.load(accelSensorStream);
            // The version comes from the first four bytes of the RDT1 payload.
            return new DualfisheyeParameters(
                    getVersion(afnBox_A),
                    AffineTableFactory.fromRowData(afnBox_A),
                    AffineTableFactory.fromRowData(afnBox_B),
                    accelSensorStreamEmbed
            );

        } finally {
            raf.close();
        }
    }

    private static byte[] getData(RandomAccessFile raf, UnknownBox rdt) throws IOException {

        // The payload is the box minus its 8-byte header, read from offset + 8. For example, a
        // 1032-byte box at offset 5000 gives 1024 bytes starting at file position 5008.
        byte[] data = new byte[(int) rdt.getSize() - 8];
        raf.seek(rdt.getOffset() + 8);
        raf.read(data);
        return data;
    }

    /**
     * Compares the first four payload bytes with two fixed signatures; any other prefix gives
     * UNKNOWN.
     */
    private static DualfisheyeParameters.Version getVersion(byte[] data) {
        if (data[0] == (byte) 0xA8 &&
            data[1] == (byte) 0x54 &&
            data[2] == (byte) 0x20 &&
            data[3] == (byte) 0x20) {
            return DualfisheyeParameters.Version.S;
        } else if (data[0] == (byte) 0x70 &&
                   data[1] == (byte) 0x38 &&
                   data[2] == (byte) 0x20 &&
                   data[3] == (byte) 0x20) {
            return DualfisheyeParameters.Version.M15;
        } else {
            return DualfisheyeParameters.Version.UNKNOWN;
        }
    }
}
