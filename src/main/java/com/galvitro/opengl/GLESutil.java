package com.galvitro.opengl;

import android.opengl.GLES20;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 *
 * OpenGL ES 2.0の共通処理
 *
 */
public class GLESutil {

    private static final String SHADER_FOLDER = "assets/";

    /**
     * シェーダーのソースを読み込む
     *
     * @param fileName アセットのファイル名 (例:sphereview.vsh)
     * @return シェーダーのソース
     * @throws IOException ファイルの読み込みが失敗した場合
     */
    public static String loadShader(String fileName) throws IOException {
        // The callers have no Context, so the file is read from the assets folder of the app's
        // package through the class loader, which finds every entry of the package.
        InputStream input = GLESutil.class.getClassLoader().getResourceAsStream(SHADER_FOLDER + fileName);
        if (input == null) {
            throw new FileNotFoundException(SHADER_FOLDER + fileName);
        }
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int size;
            while ((size = input.read(buffer)) != -1) {
                output.write(buffer, 0, size);
            }
            return output.toString("UTF-8");
        } finally {
            input.close();
        }
    }

    /**
     * 描画領域をサーフェス全体に設定する
     *
     * @param width  サーフェスのサイズ(横)
     * @param height サーフェスのサイズ(縦)
     */
    public static void changeViewPort(int width, int height) {
        GLES20.glViewport(0, 0, width, height);
    }

    /**
     * 描画領域を黒で塗りつぶす
     */
    public static void clearView() {
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
    }
}
