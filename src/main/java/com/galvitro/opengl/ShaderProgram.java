package com.galvitro.opengl;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 *
 * シェーダープログラム
 * 頂点シェーダーとフラグメントシェーダーをリンクしたプログラムと、その変数のハンドルを持つ
 *
 */
public class ShaderProgram {

    private final int program;
    private final Map<String, Integer> attribHandles = new HashMap<>();
    private final Map<String, Integer> uniformHandles = new HashMap<>();

    /**
     * コンストラクタ
     * リンクしたプログラムは使用中のままになるので、最初のattachより前にuniformを設定できる
     *
     * @param vertexShaderCode   頂点シェーダーのソース
     * @param fragmentShaderCode フラグメントシェーダーのソース
     * @throws OpenGLException コンパイルまたはリンクが失敗した場合
     */
    public ShaderProgram(String vertexShaderCode, String fragmentShaderCode) throws OpenGLException {
        int vertexShader = compile(GLES20.GL_VERTEX_SHADER, vertexShaderCode);
        int fragmentShader;
        try {
            fragmentShader = compile(GLES20.GL_FRAGMENT_SHADER, fragmentShaderCode);
        } catch (OpenGLException e) {
            GLES20.glDeleteShader(vertexShader);
            throw e;
        }

        program = GLES20.glCreateProgram();
        boolean created = false;
        try {
            GLResult.checkNewObject(program, "glCreateProgram");
            created = true;
        } finally {
            if (!created) {
                GLES20.glDeleteShader(vertexShader);
                GLES20.glDeleteShader(fragmentShader);
            }
        }
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        // The program keeps the compiled code, so the shader objects can go once it is linked.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);

        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] == 0) {
            String log = GLES20.glGetProgramInfoLog(program);
            GLES20.glDeleteProgram(program);
            throw new OpenGLException("glLinkProgram: " + log);
        }
        attach();
    }

    /**
     * プログラムを使用中にする
     */
    public void attach() {
        GLES20.glUseProgram(program);
    }

    /**
     * attribute変数のハンドルを取得し、頂点配列として有効にする
     *
     * @param name 変数名
     */
    public void enableAttribHandle(String name) {
        int handle = GLES20.glGetAttribLocation(program, name);
        // Enabling is state of the context, not of the program: the draws that follow only set
        // the attribute pointers.
        GLES20.glEnableVertexAttribArray(handle);
        attribHandles.put(name, handle);
    }

    /**
     * uniform変数のハンドルを取得する
     *
     * @param name 変数名
     */
    public void enableUniformHandle(String name) {
        uniformHandles.put(name, GLES20.glGetUniformLocation(program, name));
    }

    /**
     * attribute変数のハンドルを取得
     *
     * @param name 変数名
     * @return ハンドル (有効にしていない変数は-1)
     */
    public int getAttribHandle(String name) {
        Integer handle = attribHandles.get(name);
        return handle == null ? -1 : handle;
    }

    /**
     * uniform変数のハンドルを取得
     *
     * @param name 変数名
     * @return ハンドル (有効にしていない変数は-1で、GLはその設定を無視する)
     */
    public int getUniformHandle(String name) {
        Integer handle = uniformHandles.get(name);
        return handle == null ? -1 : handle;
    }

    /**
     * int (sampler) のuniform変数を設定
     *
     * @param name  変数名
     * @param value 値
     */
    public void setUniform(String name, int value) {
        GLES20.glUniform1i(getUniformHandle(name), value);
    }

    /**
     * boolのuniform変数を設定
     *
     * @param name  変数名
     * @param value 値
     */
    public void setUniform(String name, boolean value) {
        GLES20.glUniform1i(getUniformHandle(name), value ? 1 : 0);
    }

    /**
     * mat4のuniform変数を設定
     *
     * @param name   変数名
     * @param matrix 列優先の16要素の行列
     */
    public void setUniformMatrix4(String name, float[] matrix) {
        GLES20.glUniformMatrix4fv(getUniformHandle(name), 1, false, matrix, 0);
    }

    /**
     * attribute変数にFLOATの頂点配列を設定
     *
     * @param name   変数名
     * @param size   頂点あたりの要素数
     * @param buffer 頂点データ
     */
    public void setAttribute(String name, int size, FloatBuffer buffer) {
        ((Buffer) buffer).position(0);
        GLES20.glVertexAttribPointer(getAttribHandle(name), size, GLES20.GL_FLOAT, false, 0, buffer);
    }

    /**
     * attribute変数に、結び付けている頂点バッファオブジェクトの位置を設定
     *
     * @param name   変数名
     * @param size   頂点あたりの要素数
     * @param type   データ型 (例:GL_FLOAT)
     * @param stride 頂点あたりのバイト数
     * @param offset 頂点内の位置 (バイト)
     */
    public void setAttribute(String name, int size, int type, int stride, int offset) {
        GLES20.glVertexAttribPointer(getAttribHandle(name), size, type, false, stride, offset);
    }

    /**
     * シェーダーをコンパイルする
     *
     * @param type シェーダーの種類 (例:GL_VERTEX_SHADER)
     * @param code ソース
     * @return シェーダーID
     * @throws OpenGLException コンパイルが失敗した場合
     */
    private static int compile(int type, String code) throws OpenGLException {
        int shader = GLES20.glCreateShader(type);
        GLResult.checkNewObject(shader, "glCreateShader");
        GLES20.glShaderSource(shader, code);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            String log = GLES20.glGetShaderInfoLog(shader);
            GLES20.glDeleteShader(shader);
            throw new OpenGLException("glCompileShader: " + log);
        }
        return shader;
    }
}
