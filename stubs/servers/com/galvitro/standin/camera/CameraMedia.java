package com.galvitro.standin.camera;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Part of the camera stand-in (see {@link CameraStandIn}): makes the files the stand-in camera
 * shoots. A picture is a small equirectangular JPEG (sky, horizon, ground and a sun whose place
 * depends on the shot) with an Exif block holding the model, the firmware, the capture time, the
 * size and a 160x80 thumbnail, as camera JPEGs carry. A video is a minimal MP4 (ftyp, moov with
 * the duration, empty mdat). Live-preview frames are small JPEGs without Exif.
 */
final class CameraMedia {

    static final int PICTURE_WIDTH = 1024;
    static final int PICTURE_HEIGHT = 512;
    static final int THUMB_WIDTH = 160;
    static final int THUMB_HEIGHT = 80;
    static final int PREVIEW_WIDTH = 640;
    static final int PREVIEW_HEIGHT = 320;

    private static final int TIFF_ASCII = 2;
    private static final int TIFF_SHORT = 3;
    private static final int TIFF_LONG = 4;
    private static final int TIFF_UNDEFINED = 7;

    private CameraMedia() {
    }

    /**
     * The equirectangular scene: the sun stands at the given longitude (0-360 degrees) and
     * elevation (-90 to 90 degrees).
     */
    static BufferedImage scene(int width, int height, double longitude, double elevation) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        int horizon = height / 2;
        g.setPaint(new GradientPaint(0, 0, new Color(40, 90, 190), 0, horizon, new Color(200, 225, 250)));
        g.fillRect(0, 0, width, horizon);
        g.setPaint(new GradientPaint(0, horizon, new Color(120, 150, 80), 0, height, new Color(60, 80, 40)));
        g.fillRect(0, horizon, width, height - horizon);
        // A meridian every 30 degrees and a parallel every 30 degrees
        g.setColor(new Color(255, 255, 255, 70));
        g.setStroke(new BasicStroke(Math.max(1, width / 512f)));
        for (int i = 0; i < 12; i++) {
            int x = i * width / 12;
            g.drawLine(x, 0, x, height);
        }
        for (int i = 1; i < 6; i++) {
            int y = i * height / 6;
            g.drawLine(0, y, width, y);
        }
        int sunX = (int) (longitude % 360 / 360 * width);
        int sunY = (int) ((90 - elevation) / 180 * height);
        int r = Math.max(4, height / 16);
        g.setColor(new Color(255, 230, 120));
        g.fillOval(sunX - r, sunY - r, 2 * r, 2 * r);
        g.dispose();
        return image;
    }

    /**
     * A picture as the camera stores it: the scene for shot number {@code shot} in a JPEG with Exif.
     *
     * @param dateTime the capture time in Exif form ("yyyy:MM:dd HH:mm:ss")
     */
    static byte[] picture(int shot, String model, String software, String dateTime) {
        BufferedImage image = shotScene(shot);
        byte[] thumb = jpeg(scaled(image, THUMB_WIDTH, THUMB_HEIGHT));
        byte[] exif = exif(model, software, dateTime, PICTURE_WIDTH, PICTURE_HEIGHT, thumb);
        return withExif(jpeg(image), exif);
    }

    /**
     * The thumbnail of a picture or a video: the JPEG stored in the picture's Exif, or for a video
     * the scene of its shot.
     */
    static byte[] thumbnail(int shot) {
        return jpeg(scaled(shotScene(shot), THUMB_WIDTH, THUMB_HEIGHT));
    }

    /**
     * The scene of shot number {@code shot} at the picture's size: the sun further round for
     * every shot.
     */
    private static BufferedImage shotScene(int shot) {
        return scene(PICTURE_WIDTH, PICTURE_HEIGHT, shot * 37.0, 20 + shot % 5 * 10);
    }

    /**
     * One live-preview frame: the sun turns once every 36 seconds.
     */
    static byte[] previewFrame(long timeMillis) {
        return jpeg(scene(PREVIEW_WIDTH, PREVIEW_HEIGHT, timeMillis % 36000 / 100.0, 30));
    }

    /**
     * A minimal MP4: an ftyp box, a moov box holding only the movie header with the duration, and
     * an empty mdat box.
     */
    static byte[] video(int seconds) {
        ByteBuffer b = ByteBuffer.allocate(24 + 116 + 8);
        // ftyp
        b.putInt(24).put(ascii("ftyp")).put(ascii("isom")).putInt(0x200).put(ascii("isom")).put(ascii("mp41"));
        // moov > mvhd (version 0)
        b.putInt(116).put(ascii("moov"));
        b.putInt(108).put(ascii("mvhd")).putInt(0);
        b.putInt(0).putInt(0); // creation and modification time
        b.putInt(1000).putInt(seconds * 1000); // time scale and duration
        b.putInt(0x00010000).putShort((short) 0x0100); // rate 1.0, volume 1.0
        b.put(new byte[10]);
        int[] matrix = {0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000};
        for (int m : matrix) {
            b.putInt(m);
        }
        b.put(new byte[24]);
        b.putInt(1); // next track id
        // mdat
        b.putInt(8).put(ascii("mdat"));
        return b.array();
    }

    private static BufferedImage scaled(BufferedImage image, int width, int height) {
        BufferedImage small = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = small.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, 0, 0, width, height, null);
        g.dispose();
        return small;
    }

    private static byte[] jpeg(BufferedImage image) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "jpeg", out);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /**
     * Puts the Exif APP1 segment right after SOI, in place of the JFIF APP0 segment that ImageIO
     * writes.
     */
    private static byte[] withExif(byte[] jpeg, byte[] exif) {
        int rest = 2;
        if ((jpeg[2] & 0xFF) == 0xFF && (jpeg[3] & 0xFF) == 0xE0) {
            rest = 4 + ((jpeg[4] & 0xFF) << 8 | (jpeg[5] & 0xFF));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream(jpeg.length + exif.length + 4);
        out.write(0xFF);
        out.write(0xD8);
        out.write(0xFF);
        out.write(0xE1);
        out.write((exif.length + 2) >> 8);
        out.write((exif.length + 2) & 0xFF);
        out.write(exif, 0, exif.length);
        out.write(jpeg, rest, jpeg.length - rest);
        return out.toByteArray();
    }

    /**
     * The APP1 payload: "Exif\0\0" and a big-endian TIFF structure with IFD0 (Model, Orientation,
     * Software, DateTime, Exif IFD pointer), the Exif IFD (ExifVersion, DateTimeOriginal, pixel
     * sizes) and IFD1 pointing at the thumbnail.
     */
    private static byte[] exif(String model, String software, String dateTime, int width, int height,
            byte[] thumb) {
        List<byte[]> ifd0 = new ArrayList<>();
        ifd0.add(entry(0x0110, TIFF_ASCII, asciiz(model)));
        ifd0.add(entry(0x0112, TIFF_SHORT, ByteBuffer.allocate(2).putShort((short) 1).array()));
        ifd0.add(entry(0x0131, TIFF_ASCII, asciiz(software)));
        ifd0.add(entry(0x0132, TIFF_ASCII, asciiz(dateTime)));
        ifd0.add(null); // Exif IFD pointer, filled in below
        List<byte[]> exifIfd = new ArrayList<>();
        exifIfd.add(entry(0x9000, TIFF_UNDEFINED, ascii("0230")));
        exifIfd.add(entry(0x9003, TIFF_ASCII, asciiz(dateTime)));
        exifIfd.add(entry(0xA002, TIFF_LONG, ByteBuffer.allocate(4).putInt(width).array()));
        exifIfd.add(entry(0xA003, TIFF_LONG, ByteBuffer.allocate(4).putInt(height).array()));
        List<byte[]> ifd1 = new ArrayList<>();
        ifd1.add(entry(0x0103, TIFF_SHORT, ByteBuffer.allocate(2).putShort((short) 6).array()));
        ifd1.add(null); // thumbnail offset, filled in below
        ifd1.add(entry(0x0202, TIFF_LONG, ByteBuffer.allocate(4).putInt(thumb.length).array()));

        int ifd0Offset = 8;
        int exifOffset = ifd0Offset + ifdSize(ifd0);
        int ifd1Offset = exifOffset + ifdSize(exifIfd);
        int thumbOffset = ifd1Offset + ifdSize(ifd1);
        ifd0.set(4, entry(0x8769, TIFF_LONG, ByteBuffer.allocate(4).putInt(exifOffset).array()));
        ifd1.set(1, entry(0x0201, TIFF_LONG, ByteBuffer.allocate(4).putInt(thumbOffset).array()));

        ByteBuffer tiff = ByteBuffer.allocate(thumbOffset + thumb.length);
        tiff.put(ascii("MM")).putShort((short) 42).putInt(ifd0Offset);
        writeIfd(tiff, ifd0, ifd1Offset);
        writeIfd(tiff, exifIfd, 0);
        writeIfd(tiff, ifd1, 0);
        tiff.put(thumb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(ascii("Exif\0\0"), 0, 6);
        out.write(tiff.array(), 0, tiff.capacity());
        return out.toByteArray();
    }

    /**
     * An IFD entry held as tag (2 bytes), type (2), count (4), then the value bytes.
     */
    private static byte[] entry(int tag, int type, byte[] value) {
        int unit = type == TIFF_SHORT ? 2 : type == TIFF_LONG ? 4 : 1;
        return ByteBuffer.allocate(8 + value.length).putShort((short) tag).putShort((short) type)
                .putInt(value.length / unit).put(value).array();
    }

    private static int ifdSize(List<byte[]> entries) {
        int size = 2 + 12 * entries.size() + 4;
        for (byte[] e : entries) {
            int length = e == null ? 4 : e.length - 8;
            if (length > 4) {
                size += length + length % 2;
            }
        }
        return size;
    }

    /**
     * Writes the entries at the buffer's position (a TIFF offset); values longer than four bytes
     * go after the IFD, each at an even offset.
     */
    private static void writeIfd(ByteBuffer tiff, List<byte[]> entries, int next) {
        int start = tiff.position();
        int data = start + 2 + 12 * entries.size() + 4;
        tiff.putShort((short) entries.size());
        for (byte[] e : entries) {
            tiff.put(e, 0, 8);
            int length = e.length - 8;
            if (length <= 4) {
                tiff.put(e, 8, length).put(new byte[4 - length]);
            } else {
                tiff.putInt(data);
                int here = tiff.position();
                tiff.position(data);
                tiff.put(e, 8, length);
                data += length + length % 2;
                tiff.position(here);
            }
        }
        tiff.putInt(next);
        tiff.position(data);
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    private static byte[] asciiz(String s) {
        return ascii(s + "\0");
    }
}
