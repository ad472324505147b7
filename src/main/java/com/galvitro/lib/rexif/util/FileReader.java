package com.galvitro.lib.rexif.util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * This creates, manages input.
 *
 *
 */
public class FileReader extends BufferedInputStream {

  /**
   * Multi-byte reads decode with this order; it starts big-endian until setOrder changes it.
   */
  private static final int BYTE_SIZE_8 = 8;
  private ByteOrder order = ByteOrder.BIG_ENDIAN;
  private long position = 0;

  /**
   * Creates an instance of file reader.
   *
   * @param file the file
   * @throws FileNotFoundException file not found exception
   */
  public FileReader(File file) throws FileNotFoundException {
    super(new FileInputStream(file));
  }

  @Override
  public long skip(long size) throws IOException {
    long skipSize = size;
    // BufferedInputStream.skip may skip fewer bytes than asked, so this repeats and position grows
    // only by what each call actually skipped.
    do {
      long skippedSize = super.skip(skipSize);
      position += skippedSize;
      skipSize -= skippedSize;
    } while (skipSize > 0);
    return size;

  }

  @Override
  public void close() throws IOException {
    super.close();
  }

  /**
   * Byteorder of the image file.
   *
   * @param byteOrder endian
   */
  public void setOrder(ByteOrder byteOrder) {
    order = byteOrder;
  }

  /**
   * Image file read position.
   *
   * @return read position
   */
  public long getPosition() {
    return position;
  }

  /**
   * Each read as 1byte.
   *
   * @return int value of read data
   * @throws IOException IO exception
   */
  public int readByteSize() throws IOException {
    position += 1;
    return super.read();
  }

  /**
   * Each read as 2byte.
   *
   * @return short value of read data
   * @throws IOException IO exception
   */
  public short read2Byte() throws IOException {
    // Uses the current order, so bytes 0x01 0x02 give 0x0102 big-endian and 0x0201 little-endian.
    ByteBuffer byteBuffer = ByteBuffer.wrap(readByteArray(2 )).order(order);
    return byteBuffer.getShort();
  }

  /**
   * Each read as 4byte.
   *
   * @return int value of read data
   * @throws IOException IO exception
   */
  public int read4Byte() throws IOException {
    ByteBuffer byteBuffer = ByteBuffer.wrap(readByteArray(4)).order(order);
    return byteBuffer.getInt();
  }

  /**
   * Each read as 8byte.
   *
   * @return long value of read data
   * @throws IOException IO exception
   */
  public long read8Byte() throws IOException {
    ByteBuffer byteBuffer = ByteBuffer.wrap(readByteArray(BYTE_SIZE_8)).order(order);
    return byteBuffer.getLong();
  }

  /**
   * Read a specified number of bytes.
   *
   * @param size read size
   * @return value of read data
   * @throws IOException IO exception
   */
  public byte[] readByteArray(int size) throws IOException {
    // Position grows by size whatever read returns, and bytes that read does not fill stay zero.
    position += size;
    byte[] buf = new byte[size];
    super.read(buf, 0, size);
    return buf;
  }

}
