#version 150

// The pass draws one quad in pixel coordinates of the output target.
in vec3 Position;

uniform mat4 ProjMat;
uniform vec2 OutSize;

out vec2 texCoord;

void main() {
    vec4 position = ProjMat * vec4(Position.xy, 0.0, 1.0);
    gl_Position = vec4(position.xy, 0.2, 1.0);
    texCoord = Position.xy / OutSize;
}
