#version 150

uniform sampler2D DiffuseSampler;

in vec2 texCoord;

out vec4 fragColor;

void main() {
    vec3 color = texture(DiffuseSampler, texCoord).rgb;
    fragColor = vec4(vec3(dot(color, vec3(0.299, 0.587, 0.114))), 1.0);
}
