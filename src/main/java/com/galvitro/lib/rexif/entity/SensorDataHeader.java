package com.galvitro.lib.rexif.entity;

import com.galvitro.lib.rexif.util.FileReader;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * SensorDataHeader data (16byte).<br>
 */
public class SensorDataHeader {
    
    /**
     * Header size.
     */
    public static final int HEADER_SIZE = 16;

    /**
     * Data entries.
     */
    private int entries;
    
    /**
     * Data sampling rate.
     */
    private int samplingRate;
    
    /**
     * Data unit size.
     */
    private int unitSize;
    
    /**
     * Data endian value.
     */
    private int endian;
    
    /**
     * Reserve area size.
     */
    public static final int RESERVE_SIZE = 6;

    /**
     * Big.
     */
    private static final int BIG_ENDIAN = 0x1032;

    /**
     * Little.
     */
    private static final int LITTLE_ENDIAN = 0x2301;

    /**
     * byte order.
     */
    private ByteOrder order;
    
    /**
     * Default constructor.<br>
     * @throws IOException 
     */
    public SensorDataHeader() throws IOException {
        order = ByteOrder.BIG_ENDIAN;
    }

    
    /**
     * Constructor.<br>
     * @param in binary data
     * @throws IOException 
     */
    public SensorDataHeader(FileReader in) throws IOException {
        order = ByteOrder.BIG_ENDIAN;
        byte[] entriesBytes = in.readByteArray(4);
        byte[] samplingRateBytes = in.readByteArray(2);
        byte[] unitSizeBytes = in.readByteArray(2);
        byte[] endianBytes = in.readByteArray(2);

        if (ByteBuffer.wrap(endianBytes).getShort() == LITTLE_ENDIAN) {
            order = ByteOrder.LITTLE_ENDIAN;
        }
        in.setOrder(order);

        setEntries(convertInt(entriesBytes));
        setSamplingRate(convertShort(samplingRateBytes));
        setUnitSize(convertShort(unitSizeBytes));
        setEndian(convertShort(endianBytes));
        in.skip(RESERVE_SIZE);
    }

    /**
     * Convertion of int.
     * @param data bytes
     * @return int
     */
    private int convertInt(byte[] data) {
        ByteBuffer byteBuffer = ByteBuffer.wrap(data).order(order);
        return byteBuffer.getInt();
    }

    /**
     * Convert of short.
     * @param data bytes
     * @return short
     */
    private int convertShort(byte[] data) {
        ByteBuffer byteBuffer = ByteBuffer.wrap(data).order(order);
        return byteBuffer.getShort();
    }

    /**
     * @return entries
     */
    public int getEntries() {
        return entries;
    }

    /**
     * @param entries set entries
     */
    public void setEntries(int entries) {
        this.entries = entries;
    }

    /**
     * @return samplingRate
     */
    public int getSamplingRate() {
        return samplingRate;
    }

    /**
     * @param samplingRate set samplingRate
     */
    public void setSamplingRate(int samplingRate) {
        this.samplingRate = samplingRate;
    }

    /**
     * @return unitSize
     */
    public int getUnitSize() {
        return unitSize;
    }

    /**
     * @param unitSize set unitSize
     */
    public void setUnitSize(int unitSize) {
        this.unitSize = unitSize;
    }

    /**
     * @return endian
     */
    public int getEndian() {
        return endian;
    }

    /**
     * @param endian set endian
     */
    public void setEndian(int endian) {
        this.endian = endian;
    }

    public ByteOrder getOrder() {
        return order;
    }

}
