// Dual fisheye movie on the sphere: each vertex has a texture coordinate in each lens's circle
// and a blend weight (1 takes the first lens). tiltMatrix turns the mesh upright for the
// camera's attitude in the frame.
uniform mat4 u_MMatrix;
uniform mat4 u_PMatrix;
uniform mat4 u_STMatrix;
uniform mat4 tiltMatrix;
attribute vec4 a_Position;
attribute vec2 texcoord1;
attribute vec2 texcoord2;
attribute float blend;
varying vec2 v_UV1;
varying vec2 v_UV2;
varying float v_Blend;

void main() {
    gl_Position = u_PMatrix * u_MMatrix * tiltMatrix * a_Position;
    v_UV1 = (u_STMatrix * vec4(texcoord1, 0.0, 1.0)).xy;
    v_UV2 = (u_STMatrix * vec4(texcoord2, 0.0, 1.0)).xy;
    v_Blend = blend;
}
