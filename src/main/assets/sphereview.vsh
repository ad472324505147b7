// Sphere image: the model and projection matrices place the mesh, and flip_vertical turns the
// picture upside down for a capture, since glReadPixels reads the rows bottom-up.
uniform mat4 u_MMatrix;
uniform mat4 u_PMatrix;
uniform bool flip_vertical;
attribute vec4 a_Position;
attribute vec2 a_UV;
varying vec2 v_UV;

void main() {
    gl_Position = u_PMatrix * u_MMatrix * a_Position;
    if (flip_vertical) {
        gl_Position.y = -gl_Position.y;
    }
    v_UV = a_UV;
}
