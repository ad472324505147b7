// Movie frame on the sphere: u_STMatrix is the SurfaceTexture's transform of the latched frame.
uniform mat4 u_MMatrix;
uniform mat4 u_PMatrix;
uniform mat4 u_STMatrix;
attribute vec4 a_Position;
attribute vec2 a_UV;
varying vec2 v_UV;

void main() {
    gl_Position = u_PMatrix * u_MMatrix * a_Position;
    v_UV = (u_STMatrix * vec4(a_UV, 0.0, 1.0)).xy;
}
