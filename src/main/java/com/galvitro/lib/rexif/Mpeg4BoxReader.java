package com.galvitro.lib.rexif;

import com.galvitro.lib.rexif.entity.BoxType;
import com.galvitro.lib.rexif.entity.Mp4Box;
import com.galvitro.lib.rexif.entity.SensorDataHeader;
import com.galvitro.lib.rexif.util.FileReader;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reader for the Mpeg4 box structure.
 *  
 */
public class Mpeg4BoxReader {

    /**
     * Length of Extended size.
     */
    public static final int EXTENDED_SIZE = 0x01;

    /**
     * Length of box information(size + type).
     */
    public static final int BOX_INFO_SIZE = 8;

    /**
     * Mp4 data file.
     */
    private File file;

    /**
     * Start address of the box.
     */
    private long startAddress = 0;

    /**
     * Size of the box.
     */
    private int size;

    /**
     * Type of the box.
     */
    private int type;

    /**
     * List of boxes in the mp4 file.
     */
    private List<Mp4Box> boxList;

    /**
     * @param file mp4 file object (content data).
     */
    public Mpeg4BoxReader(File file) throws IOException, Mpeg4ReadException {
        boxList = new ArrayList<Mp4Box>();
        this.file = file;
        FileReader in = new FileReader(file);
        try {
            do {
                startAddress = in.getPosition();
                size = in.read4Byte();
                if (size <= 0) {
                    break;
                }
                type = in.read4Byte();
                if (size < BOX_INFO_SIZE
                        && !(size == EXTENDED_SIZE && BoxType.getFromValue(type) == BoxType.MDAT)) {
                    throw new Mpeg4ReadException();
                }
                boxList.add(new Mp4Box(startAddress, size, type));
                if (size == BOX_INFO_SIZE) {
                    continue;
                }
                switch (BoxType.getFromValue(type)) {
                    // container boxes: continue reading their child boxes
                    case MOOV:
                        break;
                    case META:
                        break;
                    case UDTA:
                        break;
                    case TRAK:
                        break;
                    case MDIA:
                        break;
                    case MINF:
                        break;
                    case DINF:
                        break;
                    case STBL:
                        break;
                    case MDAT:
                        // with EXTENDED_SIZE a 64-bit size follows the type (header of 16 bytes)
                        if (size == EXTENDED_SIZE) {
                            long longSize = in.read8Byte();
                            if (longSize < BOX_INFO_SIZE + 8) {
                                throw new Mpeg4ReadException();
                            }
                            in.skip(longSize - (BOX_INFO_SIZE + 8));
                        } else {
                            in.skip(size - BOX_INFO_SIZE);
                        }
                        break;
                    default:
                        in.skip(size - BOX_INFO_SIZE);
                        break;
                }
            } while (size != -1);
        } catch (IOException e) {
            throw e;
        } finally {
            in.close();
        }
    }

    /**
     * Close the reader.
     */
    public void close() {
    }

    /**
     * Return enum value of type.
     * @return enum
     */
    public BoxType getCurrentBoxType() {
        return BoxType.getFromValue(type);
    }


    /**
     * Search specified type box from box list.
     * @param boxType search type
     * @return serch box
     * @throws IOException fail in reading/writting
     */
    public List<Mp4Box> searchBox(BoxType boxType) throws IOException {
        List<Mp4Box> result = new ArrayList<Mp4Box>();
        for (Mp4Box box : boxList) {
            if (box.getType().equals(boxType)) {
                result.add(box);
            }
        }
        return result;
    }

    /**
     * Read Sensor data header.
     * @param box sensor data header
     * @return SensorDataHeader
     * @throws IOException
     * @throws Mpeg4ReadException
     */
    public SensorDataHeader getSensorDataHeader(Mp4Box box) throws IOException, Mpeg4ReadException {
        SensorDataHeader sensorDataHeader = null;
        FileReader in = new FileReader(file);
        try {
            BoxType type = box.getType();
            if (!(type.equals(BoxType.RDTA) || type.equals(BoxType.RDTB) || type.equals(BoxType.RDTC) || type.equals(
                    BoxType.RDTD))) {
                throw new Mpeg4ReadException();
            }
            in.skip(box.getStartAddress() + BOX_INFO_SIZE);
            sensorDataHeader = new SensorDataHeader();
            sensorDataHeader.setEntries(in.read4Byte());
            sensorDataHeader.setSamplingRate(in.read2Byte());
            sensorDataHeader.setUnitSize(in.read2Byte());
            sensorDataHeader.setEndian(in.read2Byte());
            in.skip(SensorDataHeader.RESERVE_SIZE);
        } finally {
            in.close();
        }
        return sensorDataHeader;
    }

    /**
     * Read data.
     * @param box box to read
     * @return data
     * @throws IOException
     */
    public byte[] getData(Mp4Box box) throws IOException {
        byte[] ret = null;
        if (box.getSize() < BOX_INFO_SIZE) {
            throw new IOException("Invalid box size.");
        }
        FileReader in = new FileReader(file);
        try {
            in.skip(box.getStartAddress() + BOX_INFO_SIZE);
            ret = in.readByteArray(box.getSize() - BOX_INFO_SIZE);
        } finally {
            in.close();
        }
        return ret;
    }
}
