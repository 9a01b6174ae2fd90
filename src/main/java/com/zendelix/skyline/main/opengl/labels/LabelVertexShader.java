/*
 * Supplies the extra uniforms of the label shader. The setters copy matrices into float arrays
 * held by the shader. setLocations looks up the uniform handles once the program exists.
 * applyParams uploads the current values each time the material is applied. The billboard and view
 * matrices start as identity, so a label drawn before any setter call gets neutral transforms.
 */
package com.zendelix.skyline.main.opengl.labels;

import android.opengl.GLES20;

import org.rajawali3d.materials.shaders.VertexShader;
import org.rajawali3d.math.Matrix4;
import org.rajawali3d.math.vector.Vector3;

/**
 * Vertex shader of the billboard labels, read from a raw resource; besides Rajawali's uniforms
 * it takes uBillboardMatrix, uViewMatrix, uProjectMatrix, uPivot (the label point within the
 * plane, 0.5/0.5 is its centre) and uAspectRatio (viewport height over width).
 */
public class LabelVertexShader extends VertexShader {
    public Matrix4 projectMatrix;
    public Vector3 pivot = new Vector3(0.5, 0.5, 0);
    public float mAspectRatio = 1;
    private final float[] viewMatrix = new float[16];
    private final float[] billboardMatrix = new float[16];
    private final float[] project = new float[16];
    private int viewHandle;
    private int billboardHandle;
    private int projectHandle;
    private int pivotHandle;
    private int aspectHandle;

    public LabelVertexShader(int resourceId) {
        super(resourceId);
        // A new Matrix4 is the identity.
        new Matrix4().toFloatArray(billboardMatrix);
        new Matrix4().toFloatArray(viewMatrix);
    }

    public void setViewMatrix(float[] matrix) {
        // Copies exactly 16 floats; a shorter array throws.
        System.arraycopy(matrix, 0, viewMatrix, 0, 16);
    }

    public void setBillboardMatrix(Matrix4 matrix) {
        matrix.toFloatArray(billboardMatrix);
    }

    @Override
    public void setLocations(int programHandle) {
        super.setLocations(programHandle);
        viewHandle = getUniformLocation(programHandle, "uViewMatrix");
        billboardHandle = getUniformLocation(programHandle, "uBillboardMatrix");
        projectHandle = getUniformLocation(programHandle, "uProjectMatrix");
        pivotHandle = getUniformLocation(programHandle, "uPivot");
        aspectHandle = getUniformLocation(programHandle, "uAspectRatio");
    }

    @Override
    public void applyParams() {
        super.applyParams();
        GLES20.glUniformMatrix4fv(viewHandle, 1, false, viewMatrix, 0);
        GLES20.glUniformMatrix4fv(billboardHandle, 1, false, billboardMatrix, 0);
        GLES20.glUniform3f(pivotHandle, (float) pivot.x, (float) pivot.y, (float) pivot.z);
        GLES20.glUniform1f(aspectHandle, mAspectRatio);
        // uProjectMatrix is uploaded only while projectMatrix is set. Otherwise the program keeps
        // whatever value the uniform already had.
        if (projectMatrix != null) {
            projectMatrix.toFloatArray(project);
            GLES20.glUniformMatrix4fv(projectHandle, 1, false, project, 0);
        }
    }
}
