package com.galvitro.dualfisheye.opengl;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;

import com.galvitro.dualfisheye.DualfisheyeParameters;
import com.galvitro.dualfisheye.accelsensor.AccelSensorStreamEmbed;
import com.galvitro.dualfisheye.affinetable.AffineTable;
import com.galvitro.dualfisheye.affinetable.AffineTableConverter;
import com.galvitro.opengl.GLESutil;
import com.galvitro.opengl.OpenGLException;
import com.galvitro.opengl.ShaderProgram;
import com.galvitro.opengl.Texture;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * Draws a movie frame (an external texture fed through a SurfaceTexture) as an equirectangular
 * image of width x width / 2, into the current GL surface or into a Bitmap. A dual-fisheye frame
 * is stitched with the lens tables and turned upright with the accelerometer stream at the
 * frame's time; without parameters the frame is taken as already equirectangular.
 * <p>
 * The image is laid out like the viewer's sphere: its centre looks along lens A, its top is up,
 * and going right turns from lens A's direction towards the camera's -x side.
 */
public class MovieFrameDrawer {

    private static final String VSH_FILE = "dualfish_equirectangular.vsh";
    private static final String FSH_FILE = "dualfish_movieprime.fsh";

    private static final String ATTRIB_POSITION = "a_Position";
    private static final String ATTRIB_UV_1 = "texcoord1";
    private static final String ATTRIB_UV_2 = "texcoord2";
    private static final String ATTRIB_BLEND = "blend";
    private static final String ST_MATRIX = "u_STMatrix";
    private static final String TEXTURE = "u_Tex";
    private static final String FULL_RANGE = "fullRange";

    /**
     * Position (2), texture coordinates in lens A's image (2) and lens B's image (2), blend (1).
     */
    private static final int VERTEX_SIZE = 7;
    private static final int FLOAT_SIZE = 4;

    /**
     * The fisheye images take the top 960 of the 1080 lines of a frame, as DualfishSphere maps
     * them.
     */
    private static final float MOVIE_HEIGHT_CLIP_RATE = 960.0f / 1080.0f;

    private final DualfisheyeParameters params;
    private final Texture source;
    private final int width;
    private final int height;
    private final boolean toBitmap;
    private final ShaderProgram shader;

    /**
     * Grid of the output image: the lens tables' size, or the four corners without tables.
     */
    private final int rows;
    private final int cols;
    private final FloatBuffer vertices;
    private final ShortBuffer indices;
    private final FloatBuffer aUV;
    private final FloatBuffer bUV;
    private final float[] stMatrix = new float[16];

    private int[] framebuffer;
    private int[] colorTexture;
    /**
     * Accelerometer sample the vertices were last computed for.
     */
    private int tiltIndex = Integer.MIN_VALUE;

    /**
     * A drawer that draws into the current GL surface, at its lower left corner.
     * @param params parameters of a dual-fisheye movie, or null for an equirectangular one
     * @param source texture that the movie's frames come to
     * @param width  width of the equirectangular image
     * @return the drawer
     * @throws IOException     if the shaders cannot be read
     * @throws OpenGLException if the shaders cannot be built
     */
    public static MovieFrameDrawer createForContext(DualfisheyeParameters params, Texture source, int width)
            throws IOException, OpenGLException {
        return new MovieFrameDrawer(params, source, width, false);
    }

    /**
     * A drawer that draws into an off-screen buffer and returns each frame as a Bitmap.
     * @param params parameters of a dual-fisheye movie, or null for an equirectangular one
     * @param source texture that the movie's frames come to
     * @param width  width of the equirectangular image
     * @return the drawer
     * @throws IOException     if the shaders cannot be read
     * @throws OpenGLException if the shaders or the buffer cannot be built
     */
    public static MovieFrameDrawer createForBitmap(DualfisheyeParameters params, Texture source, int width)
            throws IOException, OpenGLException {
        MovieFrameDrawer drawer = new MovieFrameDrawer(params, source, width, true);
        drawer.createFramebuffer();
        return drawer;
    }

    private MovieFrameDrawer(DualfisheyeParameters params, Texture source, int width, boolean toBitmap)
            throws IOException, OpenGLException {
        this.params = params;
        this.source = source;
        this.width = width;
        this.height = width / 2;
        this.toBitmap = toBitmap;
        shader = new ShaderProgram(GLESutil.loadShader(VSH_FILE), GLESutil.loadShader(FSH_FILE));
        shader.enableAttribHandle(ATTRIB_POSITION);
        shader.enableAttribHandle(ATTRIB_UV_1);
        shader.enableAttribHandle(ATTRIB_UV_2);
        shader.enableAttribHandle(ATTRIB_BLEND);
        shader.enableUniformHandle(ST_MATRIX);
        shader.enableUniformHandle(TEXTURE);
        shader.enableUniformHandle(FULL_RANGE);

        if (params != null) {
            AffineTable table = params.getAAffineTable();
            rows = table.getRows();
            cols = table.getCols();
            aUV = AffineTableConverter.getAUVMappingBuffers(params).getTexcoords();
            bUV = AffineTableConverter.getBUVMappingBuffers(params).getTexcoords();
        } else {
            rows = 2;
            cols = 2;
            aUV = null;
            bUV = null;
        }
        vertices = ByteBuffer.allocateDirect(rows * cols * VERTEX_SIZE * FLOAT_SIZE)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        indices = newIndices();
        if (params == null) {
            fillEquirectangularVertices();
        }
    }

    /**
     * Draws the frame that the SurfaceTexture holds (updateTexImage has been called).
     * @param surfaceTexture the movie's SurfaceTexture
     * @param framePosition  time of the frame in the movie, in milliseconds
     * @return the image when made by createForBitmap, otherwise null
     */
    public Bitmap draw(SurfaceTexture surfaceTexture, int framePosition) {
        if (params != null) {
            fillDualfisheyeVertices(framePosition);
        }
        if (toBitmap) {
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer[0]);
        }
        GLES20.glViewport(0, 0, width, height);
        GLES20.glDisable(GLES20.GL_CULL_FACE);
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

        shader.attach();
        surfaceTexture.getTransformMatrix(stMatrix);
        shader.setUniformMatrix4(ST_MATRIX, stMatrix);
        // Dual-fisheye movies are full range, as the movie viewer takes them.
        shader.setUniform(FULL_RANGE, params != null);
        source.active();
        shader.setUniform(TEXTURE, source.getSamplerId());
        pointer(ATTRIB_POSITION, 0, 2);
        pointer(ATTRIB_UV_1, 2, 2);
        pointer(ATTRIB_UV_2, 4, 2);
        pointer(ATTRIB_BLEND, 6, 1);
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, indices.capacity(), GLES20.GL_UNSIGNED_SHORT, indices);

        if (!toBitmap) {
            return null;
        }
        ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        // Drawn upside down into the buffer, so the rows read bottom first come out top first.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(pixels);
        return bitmap;
    }

    /**
     * Frees the off-screen buffer; the shaders go with the GL context.
     */
    public void release() {
        if (framebuffer != null) {
            GLES20.glDeleteFramebuffers(1, framebuffer, 0);
            GLES20.glDeleteTextures(1, colorTexture, 0);
        }
    }

    private void pointer(String attribute, int offset, int size) {
        vertices.position(offset);
        GLES20.glVertexAttribPointer(shader.getAttribHandle(attribute), size, GLES20.GL_FLOAT, false,
                VERTEX_SIZE * FLOAT_SIZE, vertices);
        vertices.position(0);
    }

    private void createFramebuffer() throws OpenGLException {
        colorTexture = new int[1];
        GLES20.glGenTextures(1, colorTexture, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, colorTexture[0]);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        framebuffer = new int[1];
        GLES20.glGenFramebuffers(1, framebuffer, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, colorTexture[0], 0);
        int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            release();
            throw new OpenGLException("Framebuffer incomplete: 0x" + Integer.toHexString(status));
        }
    }

    /**
     * Two triangles per grid cell, e.g. 0, 1, cols and cols, 1, cols + 1 for the first.
     */
    private ShortBuffer newIndices() {
        ShortBuffer index = ByteBuffer.allocateDirect((rows - 1) * (cols - 1) * 6 * 2)
                .order(ByteOrder.nativeOrder()).asShortBuffer();
        for (int row = 0; row < rows - 1; row++) {
            for (int col = 0; col < cols - 1; col++) {
                int p = row * cols + col;
                index.put((short) p).put((short) (p + 1)).put((short) (p + cols));
                index.put((short) (p + cols)).put((short) (p + 1)).put((short) (p + cols + 1));
            }
        }
        index.position(0);
        return index;
    }

    /**
     * Y of a grid row on the screen: row 0 at the top, or at the bottom when drawing for a Bitmap.
     */
    private float screenY(int row) {
        float y = 1f - 2f * row / (rows - 1);
        return toBitmap ? -y : y;
    }

    private void fillEquirectangularVertices() {
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                float u = (float) col / (cols - 1);
                float v = 1f - (float) row / (rows - 1);
                vertices.put(2f * u - 1f).put(screenY(row)).put(u).put(v).put(u).put(v).put(1f);
            }
        }
        vertices.position(0);
    }

    /**
     * For each grid point of the image: its direction, turned by the tilt into the camera's axes,
     * then looked up (bilinearly) in the lens tables. Done again only when the accelerometer
     * sample changes.
     */
    private void fillDualfisheyeVertices(int framePosition) {
        AccelSensorStreamEmbed accel = params.getAccelSensorStreamEmbed();
        int index = accel.getBaseRate() * framePosition / 1000;
        if (index == tiltIndex) {
            return;
        }
        tiltIndex = index;
        // Row-major; it turns camera axes into upright ones, so its transpose turns back.
        float[] r = accel.acquire_tiltMatrixForPlay(index, -1, 0).toFloat();
        for (int row = 0; row < rows; row++) {
            double t = Math.PI * row / (rows - 1);
            for (int col = 0; col < cols; col++) {
                double s = (double) col / (cols - 1);
                // As the viewer's sphere: column 0 looks along -z, the middle along +z.
                double lon = 2.0 * Math.PI * s - Math.PI / 2.0;
                double wx = Math.cos(lon) * Math.sin(t);
                double wy = Math.cos(t);
                double wz = Math.sin(lon) * Math.sin(t);
                double cx = r[0] * wx + r[3] * wy + r[6] * wz;
                double cy = r[1] * wx + r[4] * wy + r[7] * wz;
                double cz = r[2] * wx + r[5] * wy + r[8] * wz;
                double p = Math.acos(Math.max(-1.0, Math.min(1.0, cz)));
                double a = Math.atan2(cx, cy);
                if (a < 0) {
                    a += 2.0 * Math.PI;
                }
                float tableRow = (float) (p / Math.PI * (rows - 1));
                float tableCol = (float) (a / (2.0 * Math.PI) * (cols - 1));
                vertices.put(2f * (float) s - 1f).put(screenY(row));
                putUV(aUV, tableRow, tableCol);
                putUV(bUV, tableRow, tableCol);
                vertices.put(p <= Math.PI / 2.0 ? 1f : 0f);
            }
        }
        vertices.position(0);
    }

    /**
     * Puts the texture coordinates at a fractional table position, with V flipped and scaled to
     * the frame as DualfishSphere does.
     */
    private void putUV(FloatBuffer uv, float tableRow, float tableCol) {
        int r0 = Math.min((int) tableRow, rows - 2);
        int c0 = Math.min((int) tableCol, cols - 2);
        float fr = tableRow - r0;
        float fc = tableCol - c0;
        for (int k = 0; k < 2; k++) {
            float top = lerp(uv.get(((r0 * cols) + c0) * 2 + k), uv.get(((r0 * cols) + c0 + 1) * 2 + k), fc);
            float bottom = lerp(uv.get((((r0 + 1) * cols) + c0) * 2 + k),
                    uv.get((((r0 + 1) * cols) + c0 + 1) * 2 + k), fc);
            float value = lerp(top, bottom, fr);
            vertices.put(k == 0 ? value : 1f - value * MOVIE_HEIGHT_CLIP_RATE);
        }
    }

    private static float lerp(float a, float b, float f) {
        return a + (b - a) * f;
    }
}
