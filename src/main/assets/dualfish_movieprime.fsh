#extension GL_OES_EGL_image_external : require
// The weight is interpolated between the rows of the two lenses, which mixes them at the seam.
precision mediump float;
uniform samplerExternalOES u_Tex;
uniform bool fullRange;
varying vec2 v_UV1;
varying vec2 v_UV2;
varying float v_Blend;

void main() {
    vec4 color = mix(texture2D(u_Tex, v_UV2), texture2D(u_Tex, v_UV1), v_Blend);
    if (fullRange) {
        color.rgb = color.rgb * (219.0 / 255.0) + 16.0 / 255.0;
    }
    gl_FragColor = color;
}
