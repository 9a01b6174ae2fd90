/*
 * Turns geographic positions into offsets in a viewer-local frame and builds 4x4 matrices for
 * rendering. The getSpherical overloads convert latitude, longitude and altitude to ECEF
 * coordinates on the WGS84 ellipsoid. They then rotate the difference of two ECEF points into
 * east-north-up axes at the user's position, reorder and negate components, and apply a fixed z
 * rotation. Matrices are flat 16-element column-major arrays addressed through the Mxy index
 * constants shared by the float and double helpers.
 */
package com.zendelix.skyline.main;

import android.location.Location;

import org.rajawali3d.math.vector.Vector3;

public class VESphericalMaths {

	/**
	 * y_scale is the cotangent of fovy taken in radians: fovy = π/4 gives 1, and aspect 1.5 then
	 * gives x_scale 1.5. With zNear 1 and zFar 100, the depth entries are -101/99 and -200/99.
	 */
	public static float[] createProjectionMatrix(float fovy, float aspect, float zNear, float zFar) {

		float y_scale = (float) (1.0 / Math.tan(fovy));
		float x_scale = aspect * y_scale;

		if (x_scale == Float.NaN)
			x_scale=0.0f;

		float[] matrix= 
		{
				x_scale, 0, 0, 0, 
				0, y_scale, 0, 0,
				0, 0, (zNear+zFar)/(zNear-zFar), -1,
				0, 0, (zFar*2.0f*zNear)/(zNear-zFar), 0
		};

		return matrix;
	}


	/**
	 * Maps x1..x2 and y1..y2 onto -1..1: for x1 = 0 and x2 = 800 the scale is 0.0025 and the
	 * offset is -1, so x = 800 lands on 1. Indices 12–14 hold the translation column.
	 */
	public static float[] createOrthgraphicmatrix(float x1,float x2,float y1,float y2,float zNear,float zFar) {
		float xwidth=(x2-x1);
		float yheight=(y2-y1);
		float zdepth=(zFar-zNear);
		
		float m33 = -2.0f / zdepth ;
		float m13 = -(x2 + x1) / xwidth;
		float m23 = -(y2 + y1) / yheight ;
		float m43 = -(zFar + zNear) / zdepth;
		float[] matrix = {
				
				2.0f / xwidth, 0, 0, 0, 
				0, 2.0f / yheight, 0, 0,
				0, 0,   m33,   0,
				m13,   m23, m43,1
			};
		
		
		
		return matrix;
	}

	/**
	 * Rodrigues' rotation for an angle in radians; the axis is normalized first, so its length
	 * does not matter.
	 */
	public static double[] matrixFromAngleAxis(float angle,float ux, float uy, float uz) {
		double[] matrix;
		Vector3 nrmVec;
		double[] magAxis;
		float cos,sin;
		double oneC;

		matrix = new double[16];
		nrmVec = new Vector3(ux,uy,uz);
		nrmVec.normalize();
		magAxis=nrmVec.toArray();
		cos=(float) Math.cos(angle);
		sin=(float) Math.sin(angle);

		oneC = (1.0f-cos);


		matrix[M00] = cos+oneC*magAxis[0]*magAxis[0];
		matrix[M10] = oneC*magAxis[0]*magAxis[1]+magAxis[2]*sin;
		matrix[M20] = oneC*magAxis[0]*magAxis[2]-magAxis[1]*sin;
		matrix[M30] = 0;

		matrix[M01] = oneC*magAxis[0]*magAxis[1] - magAxis[2]*sin;
		matrix[M11] = oneC*magAxis[1]*magAxis[1]+cos;
		matrix[M21] = oneC*magAxis[1]*magAxis[2]+magAxis[0]*sin;
		matrix[M31] = 0;

		matrix[M02] = oneC*magAxis[0]*magAxis[2]+magAxis[1]*sin;
		matrix[M12] = magAxis[1]*oneC*magAxis[2]-magAxis[0]*sin;
		matrix[M22] = cos+oneC*magAxis[2]*magAxis[2];
		matrix[M32] = 0;

		matrix[M03] = 0;
		matrix[M13] = 0;
		matrix[M23] = 0;
		matrix[M33] = 1;

		return matrix;

	}
	/**
	 * Column-major product m1·m2: result[c*4+r] sums m1[k*4+r]·m2[c*4+k] over k.
	 */
	public static float[] multiplyMatrixAndMatrix(float[] m1, float[] m2) {

		float[] result = new float[16];

		for (int c2 = 0; c2 < 4; c2++) {

			for (int r1 = 0; r1 < 4; r1++) {

				for (int r2 = 0; r2 < 4; r2++) {
					float v1 = (m1[r2 * 4 + r1] == Float.NaN) ? 0 : m1[r2 * 4 + r1];
					float v2 = (m2[c2 * 4 + r2] == Float.NaN) ? 0 : m2[c2 * 4 + r2];
					result[c2 * 4 + r1] += v1 * v2;
				}

			}
		}

		return result;
	}

	// column-major indices of a 4x4 matrix
	private static final int M00 = 0;
	private static final int M01 = 4;
	private static final int M02 = 8;
	private static final int M03 = 12;
	private static final int M10 = 1;
	private static final int M11 = 5;
	private static final int M12 = 9;
	private static final int M13 = 13;
	private static final int M20 = 2;
	private static final int M21 = 6;
	private static final int M22 = 10;
	private static final int M23 = 14;
	private static final int M30 = 3;
	private static final int M31 = 7;
	private static final int M32 = 11;
	private static final int M33 = 15;

	// rotation by -90 degrees around the z axis
	private static double[] mDirectionTuneing = VESphericalMaths.matrixFromAngleAxis(-1.57079632679489661923f,0,0,1);
	
	/**
	 * WGS84 semi-major axis in meters and first eccentricity.
	 */
	private static double WGS84_A = 6378137.0;
	private static double WGS84_E = 0.081819190842622;

	/**
	 * The offset is gps minus ref in ENU at userPos; callers pass the user as gps and the object
	 * as ref.
	 */
	public static Vector3 getSpherical(Location userPos, Vector3 gps, Vector3 ref) {
		Vector3 enuCoords=  ecefToEnu(userPos.getLatitude(),userPos.getLongitude(), gps.x, gps.y, gps.z, 
				ref.x, ref.y, ref.z );
		return VESphericalMaths.fixSphericalForDirection(new Vector3(enuCoords.y,-enuCoords.x,-enuCoords.z));

	}
	/**
	 * Output is (east, north, up). Example: at latitude 0, longitude 0, a +1 offset along ECEF x
	 * comes out as up = 1.
	 */
	public static Vector3 ecefToEnu (double lat, double lon, double absX,  double absY,  double absZ, 
			double refX,  double refY, double refZ) {

		double cosLat = Math.cos(Math.toRadians(lat));
		double sinLat = Math.sin(Math.toRadians(lat));
		double cosLon = Math.cos(Math.toRadians(lon));
		double sinLon = Math.sin(Math.toRadians(lon));

		double xRel = absX - refX;
		double yRel = absY - refY;
		double zRel = absZ - refZ;

		double xout = -sinLon * xRel + cosLon * yRel;
		double yout = -sinLat * cosLon * xRel 
				- sinLat * sinLon * yRel 
				+ cosLat * zRel;
		double zout = cosLon * cosLat * xRel 
				+ cosLat * sinLon * yRel
				+ sinLat * zRel;

		return new Vector3(xout, yout, zout);
	}
	/**
	 * N is the prime vertical radius; at the equator slat is 0, so N equals WGS84_A and x is A
	 * plus the altitude.
	 */
	public static Vector3 latLonToEcef(double lat, double lon, double alt) {
		if(Double.isNaN(alt)) {
			alt = 0;
		}

		double clat = Math.cos(Math.toRadians(lat));
		double slat = Math.sin(Math.toRadians(lat));
		double clon = Math.cos(Math.toRadians(lon));
		double slon = Math.sin(Math.toRadians(lon));

		double N = WGS84_A / Math.sqrt(1.0 - WGS84_E * WGS84_E * slat * slat);

		double x = (N + alt) * clat * clon;
		double y = (N + alt) * clat * slon;
		double z = (N * (1 - WGS84_E * WGS84_E) + alt) * slat;

		return new Vector3(x,y,z);
	}
	/**
	 * Only three components are read and w is taken as 1, so the matrix's translation column
	 * always applies; the float overload uses v[3] instead.
	 */
	public static double[] multiplyMatrixAndVector(double[] matrix, double[] vector) {
		double [] newVector = new double[4];

		newVector[0] = matrix[M00]*vector[0]+matrix[M01]*vector[1]+matrix[M02]*vector[2]+matrix[M03]*1;
		newVector[1] = matrix[M10]*vector[0]+matrix[M11]*vector[1]+matrix[M12]*vector[2]+matrix[M13]*1;
		newVector[2] = matrix[M20]*vector[0]+matrix[M21]*vector[1]+matrix[M22]*vector[2]+matrix[M23]*1;
		newVector[3] = matrix[M30]*vector[0]+matrix[M31]*vector[1]+matrix[M32]*vector[2]+matrix[M33]*1;

		return newVector;
	}
	/**
	 * Maps (x, y, z) to (y, -x, z), up to float rounding: (1, 0, 0) becomes (0, -1, 0).
	 */
	public static Vector3 fixSphericalForDirection(Vector3 spherical) {

		double[] matPro2=multiplyMatrixAndVector(mDirectionTuneing, spherical.toArray());
		return new Vector3(matPro2[0],matPro2[1],matPro2[2]);
	}
	public static Vector3 getSpherical(Location userPos, Location obLoc,
			Vector3 userVector, double obAlt) {
		return getSpherical(userPos, userVector, VESphericalMaths.latLonToEcef(obLoc.getLatitude(), obLoc.getLongitude(), obAlt));
	}

	public static float[] multiplyMatrixAndVector(float[] m, float[] v) {

		float [] out = new float[4];

		out[0] = m[M00]*v[0]+m[M01]*v[1]+m[M02]*v[2]+m[M03]*v[3];
		out[1] = m[M10]*v[0]+m[M11]*v[1]+m[M12]*v[2]+m[M13]*v[3];
		out[2] = m[M20]*v[0]+m[M21]*v[1]+m[M22]*v[2]+m[M23]*v[3];
		out[3] = m[M30]*v[0]+m[M31]*v[1]+m[M32]*v[2]+m[M33]*v[3];

		return out;
	}

	/**
	 * userUse is the user's altitude. Traced through: ENU of user minus object is (-E, -N, -U),
	 * reordered to (-N, E, U) and rotated to (E, N, U). The result is the object's east, north and
	 * up offset from the user.
	 */
	public static Vector3 getSpherical(Location userLoc, Location obLoc,
			double userUse, double obAlt) {

		Vector3 userLocalVector = VESphericalMaths.latLonToEcef(userLoc.getLatitude(), userLoc.getLongitude(), userUse);
		Vector3 obLocalVector = VESphericalMaths.latLonToEcef(obLoc.getLatitude(),obLoc.getLongitude(),obAlt);
		return getSpherical(userLoc, userLocalVector, obLocalVector);
	}
}
