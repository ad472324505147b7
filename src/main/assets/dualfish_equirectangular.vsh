// Dual fisheye frame drawn flat as an equirectangular image: a_Position is already the place on
// the screen; the texture coordinates and the blend weight are those of dualfish_movieprime.vsh.
uniform mat4 u_STMatrix;
attribute vec2 a_Position;
attribute vec2 texcoord1;
attribute vec2 texcoord2;
attribute float blend;
varying vec2 v_UV1;
varying vec2 v_UV2;
varying float v_Blend;

void main() {
    gl_Position = vec4(a_Position, 0.0, 1.0);
    v_UV1 = (u_STMatrix * vec4(texcoord1, 0.0, 1.0)).xy;
    v_UV2 = (u_STMatrix * vec4(texcoord2, 0.0, 1.0)).xy;
    v_Blend = blend;
}
