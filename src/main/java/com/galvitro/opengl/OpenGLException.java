package com.galvitro.opengl;

/**
 *
 * OpenGLの処理が失敗した場合の例外
 *
 */
public class OpenGLException extends Exception {

    /**
     * コンストラクタ
     *
     * @param message 失敗した処理とエラーの内容
     */
    public OpenGLException(String message) {
        super(message);
    }
}
