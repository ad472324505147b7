package com.galvitro.dualfisheye.accelsensor;

import com.galvitro.util.Matrix3;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * The accelerometer stream recorded with a dual-fisheye movie (payload of its RDT5 box), and the
 * tilt of the camera it gives at each moment of the movie.
 * <p>
 * The payload is laid out like the other sensor boxes: a 16-byte header (number of samples as a
 * 4-byte number, samples per second and bytes per sample as 2-byte numbers, a 2-byte byte-order
 * mark 0x1032 for big-endian or 0x2301 for little-endian, 6 reserved bytes), then the samples,
 * each starting with the acceleration's x, y and z as 2-byte signed numbers in the camera's axes
 * (x to the side, y along the body towards its top, z along lens A's axis).
 */
public class AccelSensorStreamEmbed {

    private static final int HEADER_SIZE = 16;
    private static final short LITTLE_ENDIAN_MARK = 0x2301;

    private int baseRate;
    private short[] samples = new short[0];

    /**
     * Reads the stream.
     * @param data RDT5 payload
     */
    public void load(byte[] data) {
        ByteBuffer buffer = ByteBuffer.wrap(data);
        buffer.order(buffer.getShort(8) == LITTLE_ENDIAN_MARK ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
        int count = buffer.getInt(0);
        baseRate = buffer.getShort(4) & 0xFFFF;
        int sampleSize = buffer.getShort(6) & 0xFFFF;
        // A truncated stream keeps the samples that are whole.
        count = Math.max(0, Math.min(count, (data.length - HEADER_SIZE) / Math.max(sampleSize, 6)));
        samples = new short[count * 3];
        for (int i = 0; i < count; i++) {
            int at = HEADER_SIZE + i * sampleSize;
            samples[i * 3] = buffer.getShort(at);
            samples[i * 3 + 1] = buffer.getShort(at + 2);
            samples[i * 3 + 2] = buffer.getShort(at + 4);
        }
    }

    /**
     * @return samples per second
     */
    public int getBaseRate() {
        return baseRate;
    }

    /**
     * The rotation that turns the camera's axes upright (y up) at a sample: the smallest turn that
     * brings the measured direction onto the y axis. Indexes before the first or after the last
     * sample take that sample; without samples the camera counts as upright.
     * @param index  sample index (seconds times the base rate)
     * @param sign   1 when the samples point up (the reaction to gravity a resting sensor
     *               measures), -1 when they point down, along gravity
     * @param offset samples to add to the index, to match the stream to the frames
     * @return the rotation
     */
    public Matrix3 acquire_tiltMatrixForPlay(int index, int sign, int offset) {
        int count = samples.length / 3;
        if (count == 0) {
            return new Matrix3();
        }
        int i = Math.max(0, Math.min(count - 1, index + offset));
        double x = sign * samples[i * 3];
        double y = sign * samples[i * 3 + 1];
        double z = sign * samples[i * 3 + 2];
        double length = Math.sqrt(x * x + y * y + z * z);
        if (length == 0) {
            return new Matrix3();
        }
        x /= length;
        y /= length;
        z /= length;
        if (y < -0.999999) {
            // Upside down: half a turn about z.
            return new Matrix3(-1, 0, 0, 0, -1, 0, 0, 0, 1);
        }
        // Rodrigues' formula about the axis (x, y, z) x (0, 1, 0).
        double f = 1 / (1 + y);
        return new Matrix3(
                1 - f * x * x, -x, -f * x * z,
                x, 1 - f * (x * x + z * z), z,
                -f * x * z, -z, 1 - f * z * z);
    }
}
