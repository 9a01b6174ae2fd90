uniform mat4 uMVPMatrix;
uniform mat4 uModelMatrix;
uniform mat4 uBillboardMatrix;
uniform mat4 uViewMatrix;
uniform mat4 uProjectMatrix;
uniform vec3 uPivot;
uniform float uAspectRatio;
uniform vec4 uColor;

attribute vec4 aPosition;
attribute vec2 aTextureCoord;

varying vec2 vTextureCoord;
varying vec3 vNormal;
varying vec4 vColor;

void main() {
    // The label point (model origin) in clip space; the plane is drawn facing the screen around it.
    vec4 anchor = uProjectMatrix * uViewMatrix * uModelMatrix * vec4(0.0, 0.0, 0.0, 1.0);
    // Corner relative to the pivot, given in plane units from the lower left corner
    // (the plane is centred on its origin, so half its size is abs(aPosition.xy)).
    vec2 corner = aPosition.xy - (uPivot.xy - abs(aPosition.xy));
    vec4 offset = uBillboardMatrix * vec4(corner, 0.0, 1.0);
    gl_Position = anchor + vec4(offset.x * uAspectRatio, offset.y, 0.0, 0.0) * anchor.w;
    vTextureCoord = aTextureCoord;
    vNormal = vec3(0.0, 0.0, 1.0);
    vColor = uColor;
}
