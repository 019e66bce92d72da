#ifdef GL_ES
precision mediump float;
#endif
varying vec4 v_color;
varying vec2 v_texCoords;
uniform sampler2D u_texture;

// The batch colour is a flash: its alpha is how far the sprite turns into its colour, so
// (0, 0, 0, 0) draws the sprite unchanged and an opaque colour shows the sprite in that colour.
void main() {
    vec4 texel = texture2D(u_texture, v_texCoords);
    gl_FragColor = vec4(mix(texel.rgb, v_color.rgb, v_color.a), texel.a);
}
