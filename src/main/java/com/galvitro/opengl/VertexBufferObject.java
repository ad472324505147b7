package com.galvitro.opengl;

import android.opengl.GLES20;

import com.galvitro.util.VertexDataTextured;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 *
 * 頂点バッファ(Android特有)
 * 頂点の頂点バッファのクラス
 *
 */
public class VertexBufferObject {

    private final int bufferId;
    private final int target;
    private final int length;
    private final int sizeInBytes;
    private final int type;


    /**
     * コンストラクタ
     *
     * @param target バッファタイプ (例:GL_ARRAY_BUFFER)
     * @param data 頂点データ
     * @param size 頂点の数
     * @param type データ型 (例:GL_FLOAT)
     * @throws OpenGLException OpenGLエラー
     */
    public VertexBufferObject(int target, ByteBuffer data, int size, int type)
            throws OpenGLException {
        this.bufferId = newBuffer(target, data);

        this.target = target;
        this.length = size;
        this.type = type;
        this.sizeInBytes = data.capacity();
    }

    /**
     * Buffer.ARRAY_BUFFERのFLOAT_32の頂点バッファオブジェクトを生成
     *
     * @param data 頂点データ
     * @return 頂点バッファオブジェクト
     * @throws OpenGLException OpenGLエラー
     */
    public static VertexBufferObject newArray(float[] data)
            throws OpenGLException {
        // 34962 is the raw target the javadoc names ARRAY_BUFFER. 34963 below is
        // ELEMENT_ARRAY_BUFFER.
        return newInstance(34962, data);
    }

    /**
     * Buffer.ARRAY_BUFFERのSHORTの頂点バッファオブジェクトを生成
     *
     * @param data 頂点データ
     * @return 頂点バッファオブジェクト
     * @throws OpenGLException OpenGLエラー
     */
    public static VertexBufferObject newArray(short[] data)
            throws OpenGLException {
        return newInstance(34962, data);
    }

    /**
     * Buffer.ARRAY_BUFFERのFLOAT_32の頂点バッファオブジェクトを生成
     *
     * @param data 頂点データ
     * @return 頂点バッファオブジェクト
     * @throws OpenGLException OpenGLエラー
     */
    public static VertexBufferObject newArray(VertexDataTextured[] data)
            throws OpenGLException {
        return newInstance(34962, data);
    }


    /**
     * Buffer.ARRAY_BUFFERのUNSIGNED_SHORTの頂点バッファオブジェクトを生成
     *
     * @param data 頂点データ
     * @return 頂点バッファオブジェクト
     * @throws OpenGLException OpenGLエラー
     */
    public static VertexBufferObject newUnsignedArray(short[] data)
            throws OpenGLException {
        return newUnsignedInstance(34962, data);
    }

    /**
     * Buffer.ELEMENT_ARRAY_BUFFERのFLOAT_32の頂点バッファオブジェクトを生成
     *
     * @param data 頂点データ
     * @return 頂点バッファオブジェクト
     * @throws OpenGLException OpenGLエラー
     */
    public static VertexBufferObject newElementArray(float[] data)
            throws OpenGLException {
        return newInstance(34963, data);
    }

    /**
     * Buffer.ELEMENT_ARRAY_BUFFERのSHORTの頂点バッファオブジェクトを生成
     *
     * @param data 頂点データ
     * @return 頂点バッファオブジェクト
     * @throws OpenGLException OpenGLエラー
     */
    public static VertexBufferObject newElementArray(short[] data)
            throws OpenGLException {
        return newInstance(34963, data);
    }

    /**
     * Buffer.ELEMENT_ARRAY_BUFFERのUNSIGNED_SHORTの頂点バッファオブジェクトを生成
     *
     * @param data 頂点データ
     * @return 頂点バッファオブジェクト
     * @throws OpenGLException OpenGLエラー
     */
    public static VertexBufferObject newUnsignedElementArray(short[] data)
            throws OpenGLException {
        return newUnsignedInstance(34963, data);
    }


    /**
     * FLOAT_32の頂点バッファオブジェクトを生成
     *
     * @param target バッファタイプ (例:GL_ARRAY_BUFFER)
     * @param data 頂点データ
     * @return 頂点バッファオブジェクト
     * @throws OpenGLException OpenGLエラー
     */
    public static VertexBufferObject newInstance(int target, float[] data)
            throws OpenGLException {
        // length is stored as the element count, not bytes. For example, 10 floats give length 10
        // and sizeInBytes 40.
        ByteBuffer buffer = allocate(data.length, 32);
        buffer.asFloatBuffer().put(data);
        ((Buffer) buffer).position(0);

        VertexBufferObject vbo = new VertexBufferObject(target, buffer,
                data.length,
                5126);
        return vbo;
    }

    /**
     * SHORTの頂点バッファオブジェクトを生成
     *
     * @param target バッファタイプ (例:GL_ARRAY_BUFFER)
     * @param data   頂点データ
     * @return 頂点バッファオブジェクト
     * @throws OpenGLException OpenGLエラー
     */
    public static VertexBufferObject newInstance(int target, short[] data)
            throws OpenGLException {
        return new VertexBufferObject(target, allocate(data),
                data.length, 5122);
    }

    /**
     * FLOAT_32の頂点バッファオブジェクトを生成
     *
     * @param target バッファタイプ (例:GL_ARRAY_BUFFER)
     * @param data   頂点データ
     * @return 頂点バッファオブジェクト
     * @throws OpenGLException OpenGLエラー
     */
    public static VertexBufferObject newInstance(int target, VertexDataTextured[] data)
            throws OpenGLException {
        // Each vertex becomes 7 floats: position xyz, texcoord1 uv, texcoord2 uv. For example, 100
        // vertices give 700 floats, 2800 bytes and a 28-byte stride. length here counts floats,
        // not vertices.
        float[] dataList = new float[data.length * 7];
        // i advances 7 per pass and j once, so the loop ends exactly when every vertex is packed.
        for (int i = 0, j= 0; i < dataList.length; j++) {
            dataList[i++] = (float)data[j].vertex.getX();
            dataList[i++] = (float)data[j].vertex.getY();
            dataList[i++] = (float)data[j].vertex.getZ();
            dataList[i++] = (float)data[j].texcoord1.getX();
            dataList[i++] = (float)data[j].texcoord1.getY();
            dataList[i++] = (float)data[j].texcoord2.getX();
            dataList[i++] = (float)data[j].texcoord2.getY();
        }

        ByteBuffer buffer = allocate(dataList.length, 32);
        buffer.asFloatBuffer().put(dataList);
        ((Buffer) buffer).position(0);
        VertexBufferObject vbo = new VertexBufferObject(target, buffer,
                dataList.length,
                5126);
        return vbo;
    }

    /**
     * UNSIGNED_SHORTの頂点バッファオブジェクトを生成
     *
     * @param target バッファタイプ (例:GL_ARRAY_BUFFER)
     * @param data 頂点データ
     * @return 頂点バッファオブジェクト
     * @throws OpenGLException OpenGLエラー
     */
    public static VertexBufferObject newUnsignedInstance(int target,
                                                         short[] data)
            throws OpenGLException {
        return new VertexBufferObject(target, allocate(data), data.length,
                5123);
    }

    /**
     * ビットサイズを指定してバッファを生成
     *
     * @param length 要素数
     * @param bits   ビット
     * @return バッファ
     */
    public static ByteBuffer allocate(int length, int bits) {
        // bits must be a multiple of 8. For example, 16 bits and 5 shorts give 2 * 5 = 10 bytes.
        return allocate(bits / 8 * length);
    }

    /**
     * インスタンスをアクティベート
     */
    public void bind() {
        GLES20.glBindBuffer(this.target, this.bufferId);
    }

    /**
     * インスタンスをディアクティベート
     */
    public void unbind() {
        GLES20.glBindBuffer(this.target, 0);
    }

    /**
     * リリース
     */
    public void close() {
        dispose(new int[]{this.bufferId});
    }

    /**
     * 頂点バッファIDを取得
     *
     * @return 頂点バッファID
     */
    public int getBufferId() {
        return this.bufferId;
    }

    /**
     * 頂点の長さを取得
     *
     * @return 頂点の長さ
     */
    public int getLength() {
        return this.length;
    }

    /**
     * バッファのバイト数を取得
     *
     * @return バイト数
     */
    public int getSizeInBytes() {
        return this.sizeInBytes;
    }

    /**
     * 頂点のバッファタイプを取得 (例:GL_ARRAY_BUFFER)
     *
     * @return バッファタイプ
     */
    public int getTarget() {
        return this.target;
    }

    /**
     * 頂点データの型を取得
     *
     * @return データ型
     */
    public int getType() {
        return this.type;
    }

    /**
     * 図形を描画
     *
     * @param mode ポリゴンタイプ (例:GL_TRIANGLES)
     */
    public void drawElements(int mode) {
        // Valid only when type is an index type and this buffer is bound as the element array. The
        // offset is in bytes into that buffer.
        drawElements(mode, this.length, 0);
    }

    /**
     * 図形を描画
     *
     * @param mode        ポリゴンタイプ (例:GL_TRIANGLES)
     * @param vertexCount 頂点数
     * @param offset      頂点のバッファオフセット位置
     */
    public void drawElements(int mode, int vertexCount, int offset) {
        GLES20.glDrawElements(mode, vertexCount, this.type, offset);
    }

    /**
     * 三角形で図形を描画
     */
    public void drawTriangles() {
        drawElements(4);
    }

    /**
     * 初期化
     */
    private static ByteBuffer allocate(int sizeInByte) {
        // GL reads the raw memory, so the buffer must be direct and in native byte order.
        return ByteBuffer.allocateDirect(sizeInByte)
                .order(ByteOrder.nativeOrder());
    }

    /**
     * 初期化
     */
    private static ByteBuffer allocate(short[] data) {
        ByteBuffer buffer = allocate(data.length, 16);
        buffer.asShortBuffer().put(data);
        ((Buffer) buffer).position(0);
        return buffer;
    }

    /**
     * 頂点バッファIDを破棄する
     *
     * @param bufferId 頂点バッファID
     */
    private static void dispose(int... bufferId) {
        GLES20.glDeleteBuffers(bufferId.length, bufferId, 0);
    }

    /**
     * 頂点バッファIDを作成する
     *
     * @param target 　頂点バッファタイプ (例:GL_ARRAY_BUFFER)
     * @param data   　頂点データ
     * @return 頂点バッファID
     * @throws OpenGLException OpenGLエラー
     */
    private static int newBuffer(int target, ByteBuffer data)
            throws OpenGLException {
        // Pending errors are cleared first so checkResult reports only errors from this upload.
        GLResult.cleanErrors();

        ((Buffer) data).position(0);

        int[] bufferId = new int[1];
        GLES20.glGenBuffers(1, bufferId, 0);
        GLResult.checkNewObject(bufferId[0], "glGenBuffers");
        try {
            GLES20.glBindBuffer(target, bufferId[0]);
            // 35044 is the usage hint passed to glBufferData. The whole capacity is uploaded
            // regardless of position or limit.
            GLES20.glBufferData(target, data.capacity(), data,
                    35044);
            // Unbinding leaves the target at 0, so creating a buffer never changes the current
            // binding.
            GLES20.glBindBuffer(target, 0);

            return GLResult.checkResult(Integer.valueOf(bufferId[0]),
                    "glBufferData", Integer.valueOf(target), Integer.valueOf(data
                            .capacity()), Integer.valueOf(35044))
                    .intValue();
        } catch (OpenGLException e) {
            dispose(new int[]{bufferId[0]});
            throw e;
        } catch (Error e) {
            dispose(new int[]{bufferId[0]});
            throw e;
        }
    }
}
