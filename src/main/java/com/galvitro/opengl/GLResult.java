package com.galvitro.opengl;

import android.opengl.GLES20;

import java.util.Arrays;

/**
 *
 * OpenGLの処理結果の確認
 *
 */
public class GLResult {

    /**
     * 溜まっているエラーを読み捨てる
     */
    public static void cleanErrors() {
        // glGetError reports one flag per call, so it is read until no error is left.
        while (GLES20.glGetError() != GLES20.GL_NO_ERROR) {
            // 読み捨て
        }
    }

    /**
     * オブジェクトの生成結果を確認する
     *
     * @param objectId 生成されたオブジェクトID (0は生成失敗)
     * @param function 生成した関数名
     * @throws OpenGLException 生成に失敗した場合
     */
    public static void checkNewObject(int objectId, String function) throws OpenGLException {
        if (objectId == 0) {
            throw new OpenGLException(function + " created no object, error 0x"
                    + Integer.toHexString(GLES20.glGetError()));
        }
    }

    /**
     * 直前の処理のエラーを確認し、結果を返す
     *
     * @param result     処理の結果
     * @param function   処理した関数名
     * @param parameters 処理の引数 (エラーメッセージ用)
     * @return result
     * @throws OpenGLException エラーが発生していた場合
     */
    public static <T> T checkResult(T result, String function, Object... parameters) throws OpenGLException {
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            throw new OpenGLException(function + Arrays.toString(parameters) + " failed, error 0x"
                    + Integer.toHexString(error));
        }
        return result;
    }
}
