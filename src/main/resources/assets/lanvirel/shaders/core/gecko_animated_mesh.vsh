#version 150

in vec3 Position;
in vec4 Color;
in vec2 UV0;
in ivec2 UV1;
in ivec2 UV2;
in vec3 Normal;

uniform sampler2D Sampler1;
uniform sampler2D Sampler2;

uniform mat4 ModelViewMat;
uniform mat4 ProjMat;
uniform vec3 Light0_Direction;
uniform vec3 Light1_Direction;
uniform int FogShape;

// One column-major pose per bone slot of the page being drawn (48 per page).
uniform mat4 Bones[48];
uniform vec4 DrawColor;
// Packed light and overlay split into their low and high 16 bits.
uniform ivec2 DrawLight;
uniform ivec2 DrawOverlay;

out float vertexDistance;
out vec4 vertexColor;
out vec4 lightMapColor;
out vec4 overlayColor;
out vec2 texCoord0;

void main() {
    // The vertex holds the rest pose; UV1 carries the bone slot (x) and the flat-axis bits (y).
    mat4 bone = Bones[UV1.x];
    vec4 position = bone * vec4(Position, 1.0);
    gl_Position = ProjMat * ModelViewMat * position;
    vertexDistance = FogShape == 0 ? length(position.xyz)
        : max(length(position.xz), abs(position.y));

    vec3 normal = transpose(inverse(mat3(bone))) * Normal;
    // A cube with no extent across an axis is a plane: its normal never points to the negative side.
    if ((UV1.y & 1) != 0) normal.x = abs(normal.x);
    if ((UV1.y & 2) != 0) normal.y = abs(normal.y);
    if ((UV1.y & 4) != 0) normal.z = abs(normal.z);
    normal = normalize(normal);
    float shade = min(1.0, (max(0.0, dot(Light0_Direction, normal))
        + max(0.0, dot(Light1_Direction, normal))) * 0.6 + 0.4);
    vec4 color = Color * DrawColor;
    vertexColor = vec4(color.rgb * shade, color.a);

    lightMapColor = texelFetch(Sampler2, DrawLight / 16, 0);
    overlayColor = texelFetch(Sampler1, DrawOverlay, 0);
    texCoord0 = UV0;
}
