#version 150

uniform sampler2D DiffuseSampler;
uniform sampler2D PrevSampler;

in vec2 texCoord;

out vec4 fragColor;

void main() {
    vec3 color = texture(DiffuseSampler, texCoord).rgb;
    // Light left on the screen fades over a few frames instead of vanishing at once.
    fragColor = vec4(max(color, texture(PrevSampler, texCoord).rgb * 0.7), 1.0);
}
