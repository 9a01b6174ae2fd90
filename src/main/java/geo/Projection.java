/*
 * Converts latitude and longitude in degrees, given on the ellipsoid with ID 2, into metre grid
 * coordinates for a fixed table of 21 grid zones, and also gives a standalone great-circle
 * distance. A caller gets a Zone from getZone and passes it to toGrid. latLonToGrid moves the
 * point onto the zone's own ellipsoid through earth-centred cartesian coordinates whenever that
 * ellipsoid is not ID 2, then projectOnZone picks a projection by the zone's paramsID. Ellipsoid
 * and projection parameter records sit in arrays indexed by ID and are created on first use. The
 * conic and stereographic projectors are built once and kept in instance fields.
 */
package geo;

import util.AngleUtil;
import util.Bounds;

/*
 * Projection
 *
 * Converts geographic coordinates (latitude/longitude) to
 * cartesian grid coordinates of a set of predefined grid zones.
 */
public class Projection
{
	/**
	 * Scale for the paramsID 13 branch of projectOnZone: X is longitude in radians times this
	 * value, and Y is the Mercator ordinate ln(tan(pi/4 + lat/2)) times it.
	 */
	private static final double LAT_LON_GRID_METRES_PER_RADIAN = 4.806318343896785E8;

	/*
	 * The given ellipsoid ID is stored; the zone table is set up here and
	 * ellipsoid and projection parameters are loaded on demand.
	 */
	public Projection(short defaultEllipsoidID)
	{
		ellipsoidID = defaultEllipsoidID;
		primaryConic = null;
		secondaryConic = null;
		tertiaryConic = null;
		obliqueStereo = null;
		// These counts must match the array lengths below, because the loops use them to fill the
		// arrays.
		ellipsoidCount = 13;// number of ellipsoid slots
		paramsCount = 17;// number of projection parameter slots
		zoneCount = 21;// number of grid zones

		// The length 13 makes valid ellipsoid IDs 0 to 12; any other ID makes ensureEllipsoid
		// throw ArrayIndexOutOfBoundsException.
		ellipsoids = new Ellipsoid[13];
		for (int i = 0; i < ellipsoidCount; i++)
			ellipsoids[i] = null;

		// Valid paramsIDs are 0 to 16; ensureZone throws ArrayIndexOutOfBoundsException for any
		// other value.
		projectionParams = new ProjectionParams[paramsCount];
		for (int i = 0; i < paramsCount; i++)
			projectionParams[i] = null;

		// Ellipsoid 2 is loaded right after this loop and must be ready before any conversion,
		// because latLonToGrid passes ID 2 to toCartesian, and toCartesian reads ellipsoids[2]
		// without loading it.
		zones = new Zone[zoneCount];
		for (int i = 0; i < zoneCount; i++)
			zones[i] = new Zone();

		// ellipsoid 2 is the source of all conversions
		ensureEllipsoid((short) 2);

		// Set up the grid zone definitions

		zones[0].ellipsoidID = 0;
		// Slot k is what getZone(k + 1) returns. Slots 0, 2 and 5 hold identical definitions, and
		// slot 0 is also the fallback for IDs that getZone does not recognise.
		zones[0].paramsID = (short) 0;
		zones[0].zoneNumber = 0;
		zones[0].bounds = new Bounds(-50000, -50000, 750000, 1350000);
		zones[0].minLatitude = 49.0;
		zones[0].maxLatitude = 62.0;
		zones[0].minLongitude = -8.0;
		zones[0].maxLongitude = 3.0;

		zones[1].ellipsoidID = 1;
		zones[1].paramsID = (short) 1;
		zones[1].zoneNumber = 0;
		zones[1].bounds = new Bounds(0, 0, 400000, 500000);
		zones[1].minLatitude = 51.0;
		zones[1].maxLatitude = 56.0;
		zones[1].minLongitude = -11.0;
		zones[1].maxLongitude = -5.0;

		zones[5].ellipsoidID = 0;
		zones[5].paramsID = (short) 0;
		zones[5].zoneNumber = 0;
		zones[5].bounds = new Bounds(-50000, -50000, 750000, 1350000);
		zones[5].minLatitude = 49.0;
		zones[5].maxLatitude = 62.0;
		zones[5].minLongitude = -8.0;
		zones[5].maxLongitude = 3.0;

		zones[2].ellipsoidID = 0;
		zones[2].paramsID = (short) 0;
		zones[2].zoneNumber = 0;
		zones[2].bounds = new Bounds(-50000, -50000, 750000, 1350000);
		zones[2].minLatitude = 49.0;
		zones[2].maxLatitude = 62.0;
		zones[2].minLongitude = -8.0;
		zones[2].maxLongitude = 3.0;

		// UTM parameters with a fixed zone number of 43, so the central meridian is 43 * 6 - 183 =
		// 75 degrees.
		zones[3].ellipsoidID = 2;
		zones[3].paramsID = (short) 3;
		zones[3].zoneNumber = 43;
		zones[3].bounds = new Bounds(-50000, -50000, 750000, 1350000);
		zones[3].minLatitude = 0.0;
		zones[3].maxLatitude = 0.0;
		zones[3].minLongitude = 0.0;
		zones[3].maxLongitude = 0.0;

		zones[4].ellipsoidID = 3;
		zones[4].paramsID = (short) 5;
		zones[4].zoneNumber = 0;
		zones[4].bounds = new Bounds(3000000, 6500000, 3800000, 7800000);
		zones[4].minLatitude = 58.0;
		zones[4].maxLatitude = 71.0;
		zones[4].minLongitude = 18.0;
		zones[4].maxLongitude = 34.0;

		// Template for getZone IDs 101 to 160, which copy every field except zoneNumber. With
		// zoneNumber 0, centralMeridian gives -183 degrees if this slot is used directly.
		zones[6].ellipsoidID = 2;
		zones[6].paramsID = (short) 3;
		zones[6].zoneNumber = 0;
		zones[6].bounds = new Bounds(0, -10000000, 1200000, 10000000);
		zones[6].minLatitude = -80.0;
		zones[6].maxLatitude = 84.0;
		zones[6].minLongitude = 0.0;
		zones[6].maxLongitude = 0.0;

		// paramsID 6 sends projectOnZone to primaryConic, a LambertConic of type 8.
		zones[7].ellipsoidID = 4;
		zones[7].paramsID = (short) 6;
		zones[7].zoneNumber = 0;
		zones[7].bounds = new Bounds(-50000, -50000, 350000, 350000);
		zones[7].minLatitude = 49.0;
		zones[7].maxLatitude = 52.0;
		zones[7].minLongitude = 2.0;
		zones[7].maxLongitude = 7.0;

		// paramsID 7 selects the polynomial branch of projectOnZone, which does not use F0, FE or
		// FN.
		zones[8].ellipsoidID = 5;
		zones[8].paramsID = (short) 7;
		zones[8].zoneNumber = 0;
		zones[8].bounds = new Bounds(400000, -50000, 900000, 350000);
		zones[8].minLatitude = 45.0;
		zones[8].maxLatitude = 48.0;
		zones[8].minLongitude = 5.6;
		zones[8].maxLongitude = 11.0;

		zones[9].ellipsoidID = 6;
		zones[9].paramsID = (short) 8;
		zones[9].zoneNumber = 0;
		zones[9].bounds = new Bounds(3200000, 5200000, 4000000, 6200000);
		zones[9].minLatitude = 47.0;
		zones[9].maxLatitude = 55.0;
		zones[9].minLongitude = 5.0;
		zones[9].maxLongitude = 16.0;

		// paramsID 9 sends projectOnZone to secondaryConic, a LambertConic of type 11.
		zones[10].ellipsoidID = 7;
		zones[10].paramsID = (short) 9;
		zones[10].zoneNumber = 0;
		zones[10].bounds = new Bounds(50000, 1600000, 1250000, 2750000);
		zones[10].minLatitude = 40.0;
		zones[10].maxLatitude = 51.5;
		zones[10].minLongitude = -6.0;
		zones[10].maxLongitude = 10.0;

		// paramsID 15 sends projectOnZone to tertiaryConic, a LambertConic of type 19.
		zones[18].ellipsoidID = 2;
		zones[18].paramsID = (short) 15;
		zones[18].zoneNumber = 0;
		zones[18].bounds = new Bounds(80000, 6040000, 1250000, 7120000);
		zones[18].minLatitude = 40.0;
		zones[18].maxLatitude = 51.5;
		zones[18].minLongitude = -6.0;
		zones[18].maxLongitude = 10.0;

		// paramsID 10 selects the ObliqueStereographic projector. It is built from this zone's
		// ellipsoid 8 on first use.
		zones[11].ellipsoidID = 8;
		zones[11].paramsID = (short) 10;
		zones[11].zoneNumber = 0;
		zones[11].bounds = new Bounds(0, 200000, 300000, 700000);
		zones[11].minLatitude = 50.0;
		zones[11].maxLatitude = 54.0;
		zones[11].minLongitude = 3.0;
		zones[11].maxLongitude = 7.5;

		zones[12].ellipsoidID = 9;
		zones[12].paramsID = (short) 11;
		zones[12].zoneNumber = 0;
		zones[12].bounds = new Bounds(5300000, 5000000, 5700000, 5230000);
		zones[12].minLatitude = 45.0;
		zones[12].maxLatitude = 48.0;
		zones[12].minLongitude = 12.0;
		zones[12].maxLongitude = 18.0;

		zones[13].ellipsoidID = 2;
		zones[13].paramsID = (short) 3;
		zones[13].zoneNumber = 33;
		zones[13].bounds = new Bounds(280000, 6000000, 1250000, 8000000);
		zones[13].minLatitude = 53.0;
		zones[13].maxLatitude = 71.0;
		zones[13].minLongitude = 9.0;
		zones[13].maxLongitude = 26.0;

		zones[14].ellipsoidID = 2;
		zones[14].paramsID = (short) 3;
		zones[14].zoneNumber = 33;
		zones[14].bounds = new Bounds(-200000, 6000000, 1250000, 8000000);
		zones[14].minLatitude = 57.0;
		zones[14].maxLatitude = 72.0;
		zones[14].minLongitude = 3.0;
		zones[14].maxLongitude = 32.0;

		zones[15].ellipsoidID = 2;
		zones[15].paramsID = (short) 3;
		zones[15].zoneNumber = 32;
		zones[15].bounds = new Bounds(250000, 3800000, 1400000, 5200000);
		zones[15].minLatitude = 35.0;
		zones[15].maxLatitude = 71.0;
		zones[15].minLongitude = 6.0;
		zones[15].maxLongitude = 19.0;

		// paramsID 13 selects the Mercator-style branch, which scales by
		// LAT_LON_GRID_METRES_PER_RADIAN.
		zones[16].ellipsoidID = 2;
		zones[16].paramsID = (short) 13;
		zones[16].zoneNumber = 0;
		zones[16].bounds = new Bounds(-1509949440, -1509949440, 1509949440, 1509949440);
		zones[16].minLatitude = -85.1;
		zones[16].maxLatitude = 85.1;
		zones[16].minLongitude = -180.0;
		zones[16].maxLongitude = 180.0;

		zones[17].ellipsoidID = 2;
		zones[17].paramsID = (short) 14;
		zones[17].zoneNumber = 0;
		zones[17].bounds = new Bounds(1000000, 4600000, 3600000, 6300000);
		zones[17].minLatitude = -48.0;
		zones[17].maxLatitude = -33.0;
		zones[17].minLongitude = 165.0;
		zones[17].maxLongitude = 179.5;

		// Transverse Mercator on ellipsoid 12 with a fixed central meridian of 24 degrees from
		// params 16; the central meridian does not come from zoneNumber.
		zones[19].ellipsoidID = 12;
		zones[19].paramsID = (short) 16;
		zones[19].zoneNumber = 0;
		zones[19].bounds = new Bounds(-100000, 3660000, 980000, 4800000);
		zones[19].minLatitude = 33.0;
		zones[19].maxLatitude = 43.0;
		zones[19].minLongitude = 17.5;
		zones[19].maxLongitude = 29.0;

		zones[20].ellipsoidID = 2;
		zones[20].paramsID = (short) 3;
		zones[20].zoneNumber = 30;
		zones[20].bounds = new Bounds(-100000, 3900000, 1250000, 5000000);
		zones[20].minLatitude = 35.0;
		zones[20].maxLatitude = 45.0;
		zones[20].minLongitude = -10.0;
		zones[20].maxLongitude = 5.0;
	}

	/**
	 * Takes degrees and returns metres on a sphere of radius 6378137. Example: (0, 0) to (0, 1)
	 * gives dLon = 0.0174533 rad, h = sin(0.00872665) = 0.0087265, and 2 * asin(h) * 6378137 is
	 * about 111319.5 m.
	 */
	public static double distanceDegrees(double startLat, double startLon, double endLat,
													 double endLon)
	{
		startLat = AngleUtil.toRadians(startLat);// convert degrees to radians
		startLon = AngleUtil.toRadians(startLon);
		endLat = AngleUtil.toRadians(endLat);
		endLon = AngleUtil.toRadians(endLon);
		return haversineMeters(startLat, startLon, endLat, endLon);
	}

	/**
	 * Despite the name of the sibling method, the inputs here must already be in radians. The
	 * result is the haversine great-circle distance on a sphere of radius 6378137 m.
	 */
	public static double haversineMeters(double startLat, double startLon, double endLat,
													 double endLon)
	{
		double dLat = endLat - startLat;
		double dLon = endLon - startLon;
		double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				   + Math.cos(startLat) * Math.cos(endLat) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		// Rounding can push h slightly below zero for identical or nearly identical points, so h
		// is clamped to 0 rather than passed to sqrt, which would give NaN.
		h = h > 0 ? Math.sqrt(h) : 0;
		// Math.min keeps the asin argument at 1 or below, because rounding for near-antipodal
		// points could otherwise push it just over 1 and give NaN.
		return 2 * Math.asin(Math.min(1, h)) * 6378137.0;
	}

	/**
	 * IDs 1 to zoneCount map to zones[ID - 1], so ID 5 returns zones[4]. IDs 101 to 160 return a
	 * fresh UTM zone, so 131 gives zone 31. Every other ID, including -1, 0 and 22, returns the
	 * shared zones[0].
	 */
	public Zone getZone(short zoneID) {
		// Both aliases become 132, which then falls in the UTM range as zone number 32, with
		// central meridian 32 * 6 - 183 = 9 degrees.
		if (zoneID == 1322 || zoneID == 1323)
			zoneID = 132;
		if (zoneID != -1) {
			if (zoneID >= 1 && zoneID <= zoneCount)
				return zones[zoneID - 1];
			// IDs 101 to 160 each get their own copy of zones[6] with its own zoneNumber, so
			// a Zone returned earlier for one UTM ID keeps its number when another is requested.
			// Example: ID 131 gives zone number 31.
			if (zoneID > 100 && zoneID <= 160) {
				Zone z = new Zone();// UTM zone, numbered by the given ID
				z.ellipsoidID = zones[6].ellipsoidID;
				z.paramsID = zones[6].paramsID;
				z.bounds = zones[6].bounds;
				z.minLatitude = zones[6].minLatitude;
				z.maxLatitude = zones[6].maxLatitude;
				z.minLongitude = zones[6].minLongitude;
				z.maxLongitude = zones[6].maxLongitude;
				// The value is 1 to 60 here, so the byte cast keeps it exactly.
				z.zoneNumber = (byte) (zoneID - 100);
				return z;
			}
		}
		return zones[0];
	}

	public Point2D toGrid(double latitude, double longitude, Zone zone)
	{
		// Degrees in, metres out. The result comes straight from latLonToGrid, including its datum
		// shift for zones whose ellipsoid is not 2.
		return latLonToGrid(latitude, longitude, zone);
	}

	/**
	 * Indexed by ellipsoid ID 0 to 12. A slot stays null until loadEllipsoid fills it, and only
	 * index 2 is filled at construction.
	 */
	public Ellipsoid[] ellipsoids; // loaded ellipsoids

	/**
	 * Indexed by a zone's paramsID 0 to 16 and filled lazily by loadZone.
	 */
	public ProjectionParams[] projectionParams; // loaded projection parameters

	/**
	 * Indexed by getZone's ID minus one. These instances are shared, so changing a returned Zone
	 * changes it for every later caller of that ID.
	 */
	public Zone[] zones;//available grid zones

	/**
	 * Created on first use by projectOnZone for paramsIDs 6, 9 and 15 respectively, then reused
	 * for every later call on this instance.
	 */
	public LambertConic primaryConic, secondaryConic, tertiaryConic;

	/**
	 * Built on the first paramsID 10 projection from that zone's ellipsoid and parameters, then
	 * reused without checking which zone asks.
	 */
	public ObliqueStereographic obliqueStereo;
	public short ellipsoidID;// ellipsoid ID passed to the constructor
	/**
	 * Set to the length of ellipsoids; the counts below match projectionParams and zones.
	 */
	public int ellipsoidCount;
	public int paramsCount;
	public int zoneCount;

	/**
	 * One ellipsoid plus the seven terms that applyDatumShift uses to move cartesian points from
	 * ellipsoid 2 onto it. The terms for ellipsoid 2 itself are all zero.
	 */
	public class Ellipsoid
	{
		public double a = 0.0;// radius of major axis, eg 6378137.0
		public double b = 0.0;// radius of minor axis, eg 6356752.3141
		public double e = 0.0;// eccentricity squared
		/**
		 * Translations are added directly to cartesian coordinates in applyDatumShift, so they
		 * share units with a, which is metres.
		 */
		public double Xp = 0.0;// x transform parameter
		public double Yp = 0.0;// y transform parameter
		public double Zp = 0.0;// z transform parameter
		/**
		 * Rotations are in radians and are applied in applyDatumShift as small-angle terms of a
		 * rotation matrix.
		 */
		public double Xr = 0.0;// x rotation parameter
		public double Yr = 0.0;// y rotation parameter
		public double Zr = 0.0;// z rotation parameter
		/**
		 * S is a fraction: applyDatumShift multiplies by 1 + S going forward and by 1 - S in
		 * reverse.
		 */
		public double S = 0.0;// scale parameter

		// meridian arc series coefficients
		public double n1 = 0.0;
		public double n2 = 0.0;
		public double n3 = 0.0;
		public double n4 = 0.0;
	}

	/**
	 * Angles here are in radians. OLA is read by meridianArc and ObliqueStereographic, while OLO
	 * is read by the Transverse Mercator branch, except for paramsID 3, where centralMeridian
	 * replaces it.
	 */
	public class ProjectionParams
	{
		public double F0 = 0.0;// scale factor on Central Meridian
		public double OLA = 0.0;// origin latitude
		public double OLO = 0.0;// origin longitude
		public double FE = 0.0;// false easting
		public double FN = 0.0;// false northing
	}

	// Conversion from lat-lon (degrees) to Cartesian (m)

	public final boolean ensureEllipsoid(short ellID)
	{
		// Ensure parameters are loaded:
		if (ellipsoids[ellID] != null)
			return true;
		// loadEllipsoid returns true on every path, so this method does too once it does not
		// throw.
		return loadEllipsoid(ellID);
	}

	/**
	 * Requires that a and b have already been set for slot ellID. Example: with a = b, e = 0 and N
	 * = 0, so n1 = 1 and n2, n3 and n4 are all 0, and meridianArc reduces to b * F0 * (lat - OLA).
	 */
	public final void initEllipsoid(int ellID)
	{
		// After loading ellipsoid parameters, set up the eccentricity and
		// the coefficients of the meridian arc series
		ellipsoids[ellID].e = (ellipsoids[ellID].a * ellipsoids[ellID].a
							   - ellipsoids[ellID].b * ellipsoids[ellID].b)
							  / (ellipsoids[ellID].a * ellipsoids[ellID].a);
		// N is (a - b)/(a + b). The terms below are n1 = 1 + N + 5/4(N^2 + N^3), n2 = 3N + 3N^2 +
		// 21/8 N^3 and n3 = 15/8(N^2 + N^3).
		double N = (ellipsoids[ellID].a - ellipsoids[ellID].b) / (ellipsoids[ellID].a + ellipsoids[ellID].b);
		double N2 = N * N;
		double N3 = N2 * N;
		ellipsoids[ellID].n1 = 1 + N + 1.25 * (N2 + N3);
		ellipsoids[ellID].n2 = 3 * (N + N2) + 2.625 * N3;
		ellipsoids[ellID].n3 = 1.875 * (N2 + N3);
		ellipsoids[ellID].n4 = 1.4583333333333333 * N3;// 35/24
	}

	public final boolean ensureZone(short zoneID)
	{
		// Ensure parameters are loaded:
		if (projectionParams[zoneID] != null)
			return true;
		// loadZone returns true on every path, so this method does too once the index is in range.
		return loadZone(zoneID);
	}

	/**
	 * Creates a slot's record only once, so a second call leaves any edited values alone. Cases 0
	 * to 12 cover every index in the array. Most rotations are given in degrees and converted, but
	 * case 8 sets its rotations in radians directly.
	 */
	public final boolean loadEllipsoid(short ellID)
	{
		if (ellipsoids[ellID] == null) {
			ellipsoids[ellID] = new Ellipsoid();
			// semi-axes and seven-parameter datum shift
			switch (ellID) {
			case 0:
				ellipsoids[ellID].a = 6377563.396;
				ellipsoids[ellID].b = 6356256.91;
				ellipsoids[ellID].Xp = -446.448;
				ellipsoids[ellID].Yp = 125.157;
				ellipsoids[ellID].Zp = -542.06;
				ellipsoids[ellID].S = 2.04894e-5;
				ellipsoids[ellID].Xr = AngleUtil.toRadians(-4.172222222222222e-05);
				ellipsoids[ellID].Yr = AngleUtil.toRadians(-6.861111111111111e-05);
				ellipsoids[ellID].Zr = AngleUtil.toRadians(-0.00023391666666666664);
				break;
			case 1:
				ellipsoids[ellID].a = 6377340.189;
				ellipsoids[ellID].b = 6356034.447;
				ellipsoids[ellID].Xp = -482.53;
				ellipsoids[ellID].Yp = 130.596;
				ellipsoids[ellID].Zp = -564.557;
				ellipsoids[ellID].S = -8.15e-6;
				ellipsoids[ellID].Xr = AngleUtil.toRadians(0.00028944444444444444);
				ellipsoids[ellID].Yr = AngleUtil.toRadians(5.9444444444444445e-05);
				ellipsoids[ellID].Zr = AngleUtil.toRadians(0.00017527777777777778);
				break;
			case 2:
				ellipsoids[ellID].a = 6378137.0;
				ellipsoids[ellID].b = 6356752.3141;
				ellipsoids[ellID].Xp = 0.0;
				ellipsoids[ellID].Yp = 0.0;
				ellipsoids[ellID].Zp = 0.0;
				ellipsoids[ellID].Xr = 0.0;
				ellipsoids[ellID].Yr = 0.0;
				ellipsoids[ellID].Zr = 0.0;
				ellipsoids[ellID].S = 0.0;
				break;
			case 3:
				ellipsoids[ellID].a = 6378388.0;
				ellipsoids[ellID].b = 6356911.946;
				ellipsoids[ellID].Xp = 96.062;
				ellipsoids[ellID].Yp = 82.428;
				ellipsoids[ellID].Zp = 121.754;
				ellipsoids[ellID].S = -1.496e-6;
				ellipsoids[ellID].Xr = AngleUtil.toRadians(-0.0013336111111111112);
				ellipsoids[ellID].Yr = AngleUtil.toRadians(-9.583333333333332e-05);
				ellipsoids[ellID].Zr = AngleUtil.toRadians(0.00038222222222222216);
				break;
			case 4:
				ellipsoids[ellID].a = 6378388.0;
				ellipsoids[ellID].b = 6356911.946;
				ellipsoids[ellID].Xp = 99.059;
				ellipsoids[ellID].Yp = -53.322;
				ellipsoids[ellID].Zp = 112.485;
				ellipsoids[ellID].S = -0.000001;
				ellipsoids[ellID].Xr = AngleUtil.toRadians(-0.00011638888888888888);
				ellipsoids[ellID].Yr = AngleUtil.toRadians(0.00023055555555555554);
				ellipsoids[ellID].Zr = AngleUtil.toRadians(-0.0005236111111111111);
				break;
			case 5:
				ellipsoids[ellID].a = 6377397.155;
				ellipsoids[ellID].b = 6356078.962822;
				ellipsoids[ellID].Xp = -674.374;
				ellipsoids[ellID].Yp = -15.056;
				ellipsoids[ellID].Zp = -405.346;
				ellipsoids[ellID].S = 0.0;
				ellipsoids[ellID].Xr = 0.0;
				ellipsoids[ellID].Yr = 0.0;
				ellipsoids[ellID].Zr = 0.0;
				break;
			case 6:
				ellipsoids[ellID].a = 6377397.155;
				ellipsoids[ellID].b = 6356078.962822;
				ellipsoids[ellID].Xp = -586.0;
				ellipsoids[ellID].Yp = -87.0;
				ellipsoids[ellID].Zp = -409.0;
				ellipsoids[ellID].S = 9e-6;
				ellipsoids[ellID].Xr = AngleUtil.toRadians(-0.00014444444444444444);
				ellipsoids[ellID].Yr = AngleUtil.toRadians(-4.1666666666666665e-05);
				ellipsoids[ellID].Zr = AngleUtil.toRadians(0.0007833333333333333);
				break;
			case 7:
				ellipsoids[ellID].a = 6378249.2;
				ellipsoids[ellID].b = 6356515.0;
				ellipsoids[ellID].Xp = 168.0;
				ellipsoids[ellID].Yp = 60.0;
				ellipsoids[ellID].Zp = -320.0;
				ellipsoids[ellID].S = 1.0e-6;
				ellipsoids[ellID].Xr = 0.0;
				ellipsoids[ellID].Yr = 0.0;
				ellipsoids[ellID].Zr = 0.0;
				break;
			case 8:
				ellipsoids[ellID].a = 6377397.155;
				ellipsoids[ellID].b = 6356078.963;
				ellipsoids[ellID].Xp = -565.24;
				ellipsoids[ellID].Yp = -50.01;
				ellipsoids[ellID].Zp = -465.66;
				ellipsoids[ellID].S = -4.0812e-6;
				ellipsoids[ellID].Xr = 1.9725e-6;
				ellipsoids[ellID].Yr = -1.7004e-6;
				ellipsoids[ellID].Zr = 9.0677e-6;
				break;
			case 9:
				ellipsoids[ellID].a = 6377397.155;
				ellipsoids[ellID].b = 6356078.963;
				ellipsoids[ellID].Xp = -426.9;
				ellipsoids[ellID].Yp = -142.6;
				ellipsoids[ellID].Zp = -460.1;
				ellipsoids[ellID].S = -1.71e-5;
				ellipsoids[ellID].Xr = AngleUtil.toRadians(-0.0013638888888888889);
				ellipsoids[ellID].Yr = AngleUtil.toRadians(-0.0012472222222222223);
				ellipsoids[ellID].Zr = AngleUtil.toRadians(0.00345);
				break;
			case 10:
				ellipsoids[ellID].a = 6377397.155;
				ellipsoids[ellID].b = 6356078.963;
				ellipsoids[ellID].Xp = -414.1;
				ellipsoids[ellID].Yp = -41.3;
				ellipsoids[ellID].Zp = -603.1;
				ellipsoids[ellID].S = 0.0;
				ellipsoids[ellID].Xr = AngleUtil.toRadians(0.0002375);
				ellipsoids[ellID].Yr = AngleUtil.toRadians(-0.0005947222222222222);
				ellipsoids[ellID].Zr = AngleUtil.toRadians(0.0019508333333333333);
				break;
			case 11:
				ellipsoids[ellID].a = 6378206.4;
				ellipsoids[ellID].b = 6356583.8;
				ellipsoids[ellID].Xp = 8.0;
				ellipsoids[ellID].Yp = -160.0;
				ellipsoids[ellID].Zp = -176.0;
				ellipsoids[ellID].S = 0.0;
				ellipsoids[ellID].Xr = 0.0;
				ellipsoids[ellID].Yr = 0.0;
				ellipsoids[ellID].Zr = 0.0;
				break;
			case 12:
				ellipsoids[ellID].a = 6378137.0;
				ellipsoids[ellID].b = 6356752.3141;
				ellipsoids[ellID].Xp = 200.1;
				ellipsoids[ellID].Yp = -73.9;
				ellipsoids[ellID].Zp = -246.0;
				ellipsoids[ellID].Xr = 0.0;
				ellipsoids[ellID].Yr = 0.0;
				ellipsoids[ellID].Zr = 0.0;
				ellipsoids[ellID].S = 0.0;
				break;
			default:
				break;
			}
			// This runs only when the record was just created, deriving e and n1 to n4 from the a
			// and b that were set above.
			initEllipsoid(ellID);
		}
		return true;
	}

	/**
	 * Fills the projection parameters for a paramsID once. Most origins are given in radians,
	 * while a few are converted from degrees, for example case 5, where 27 degrees becomes
	 * 0.4712389 rad.
	 */
	public final boolean loadZone(short zonID)
	{
		if (projectionParams[zonID] == null) {
			projectionParams[zonID] = new ProjectionParams();
			switch (zonID) {
			case 0:
				projectionParams[zonID].F0 = 0.9996012717;
				projectionParams[zonID].FN = -100000.0;
				projectionParams[zonID].FE = 400000.0;
				projectionParams[zonID].OLA = 0.855211333;
				projectionParams[zonID].OLO = -0.034906585;
				break;
			case 1:
				projectionParams[zonID].F0 = 1.000035;
				projectionParams[zonID].FN = 250000.0;
				projectionParams[zonID].FE = 200000.0;
				projectionParams[zonID].OLA = 0.933751149;
				projectionParams[zonID].OLO = -0.13962634;
				break;
			case 2:
				projectionParams[zonID].F0 = 0.99982;
				projectionParams[zonID].FN = 750000.0;
				projectionParams[zonID].FE = 600000.0;
				projectionParams[zonID].OLA = 0.933751149;
				projectionParams[zonID].OLO = -0.13962634;
				break;
			// OLO stays 0 because projectOnZone uses centralMeridian(zoneNumber) for paramsID 3.
			case 3:// UTM, central meridian taken from the zone number
				projectionParams[zonID].F0 = 0.9996;
				projectionParams[zonID].FN = 0.0;
				projectionParams[zonID].FE = 500000.0;
				projectionParams[zonID].OLA = 0.0;
				projectionParams[zonID].OLO = 0.0;
				break;
			case 4:
				projectionParams[zonID].F0 = 1.0;
				projectionParams[zonID].FN = 0.0;
				projectionParams[zonID].FE = 0.0;
				projectionParams[zonID].OLA = 0.0;
				projectionParams[zonID].OLO = 0.0;
				break;
			case 5:
				projectionParams[zonID].F0 = 1.0;
				projectionParams[zonID].FN = 0.0;
				projectionParams[zonID].FE = 3500000.0;
				projectionParams[zonID].OLA = 0.0;
				projectionParams[zonID].OLO = AngleUtil.toRadians(27.0);
				break;
			case 6:
				projectionParams[zonID].FN = 5400088.44;
				projectionParams[zonID].FE = 150000.01;
				projectionParams[zonID].F0 = 1.0;
				projectionParams[zonID].OLA = 1.57079633;
				projectionParams[zonID].OLO = 0.07604294;
				break;
			case 7:
				projectionParams[zonID].F0 = 1.0;
				projectionParams[zonID].FN = 0.0;
				projectionParams[zonID].FE = 0.0;
				projectionParams[zonID].OLA = 0.0;
				projectionParams[zonID].OLO = 0.129845224;
				break;
			case 8:
				projectionParams[zonID].F0 = 1.0;
				projectionParams[zonID].FN = 0.0;
				projectionParams[zonID].FE = 3500000.0;
				projectionParams[zonID].OLA = 0.0;
				projectionParams[zonID].OLO = AngleUtil.toRadians(9.0);
				break;
			case 9:
				projectionParams[zonID].FN = 2200000.0;
				projectionParams[zonID].FE = 600000.0;
				projectionParams[zonID].F0 = 0.99987742;
				projectionParams[zonID].OLA = 0.816814089;
				projectionParams[zonID].OLO = 0.040792344;
				break;
			case 10:
				projectionParams[zonID].F0 = 0.9999079;
				projectionParams[zonID].FN = 463000.0;
				projectionParams[zonID].FE = 155000.0;
				projectionParams[zonID].OLA = 0.910296727;
				projectionParams[zonID].OLO = 0.094032038;
				break;
			case 11:
				projectionParams[zonID].FN = 0.0;
				projectionParams[zonID].FE = 5500000.0;
				projectionParams[zonID].F0 = 0.9999;
				projectionParams[zonID].OLA = 0.0;
				projectionParams[zonID].OLO = AngleUtil.toRadians(15.0);
				break;
			case 12:
				projectionParams[zonID].FN = 0.0;
				projectionParams[zonID].FE = 1500000.0;
				projectionParams[zonID].F0 = 1.0;
				projectionParams[zonID].OLA = 0.0;
				projectionParams[zonID].OLO = AngleUtil.toRadians(15.80827778);
				break;
			case 13:
				projectionParams[zonID].FN = 0.0;
				projectionParams[zonID].FE = 0.0;
				projectionParams[zonID].F0 = 1.0;
				projectionParams[zonID].OLA = 0.0;
				projectionParams[zonID].OLO = 0.0;
				break;
			case 14:
				projectionParams[zonID].FN = 10000000.0;
				projectionParams[zonID].FE = 1600000.0;
				projectionParams[zonID].F0 = 0.9996;
				projectionParams[zonID].OLA = 0.0;
				projectionParams[zonID].OLO = AngleUtil.toRadians(173.0);
				break;
			case 15:
				projectionParams[zonID].FN = 6600000.0;
				projectionParams[zonID].FE = 700000.0;
				projectionParams[zonID].F0 = 1.0;
				projectionParams[zonID].OLA = 0.8115781021773633;
				projectionParams[zonID].OLO = 0.05235987755982989;
				break;
			case 16:
				projectionParams[zonID].F0 = 0.9996;
				projectionParams[zonID].FN = 0.0;
				projectionParams[zonID].FE = 500000.0;
				projectionParams[zonID].OLA = 0.0;
				projectionParams[zonID].OLO = AngleUtil.toRadians(24.0);
				break;
			default:
				break;
			}
		}
		return true;
	}

	/**
	 * Inputs are in degrees. A zone on ellipsoid 2 is projected directly; any other zone first has
	 * its point converted to cartesian coordinates at height 0, shifted onto the zone's ellipsoid,
	 * and converted back to geodetic coordinates.
	 */
	public Point2D latLonToGrid(double lat, double lon, Zone zone)
	{
		Point2D result = new Point2D(0.0, 0.0);

		// Convert degrees to radians
		lat = AngleUtil.toRadians(lat);
		lon = AngleUtil.toRadians(lon);
		// Ellipsoid 2 is the input ellipsoid and its shift terms are all zero, so skipping the
		// round trip gives the same point, minus the rounding.
		if (zone.ellipsoidID == 2) {// no datum shift needed
			result = projectOnZone(lat, lon, zone);
		}
		else {
			// Both records must exist before the shift, because applyDatumShift and toGeodetic
			// index ellipsoids[zone.ellipsoidID] directly.
			if (!ensureEllipsoid(zone.ellipsoidID))
				return null;
			if (!ensureZone(zone.paramsID))
				return null;
			// shift the datum through cartesian coordinates, then project
			Vector3 xyz = toCartesian(lat, lon, 0.0, (short) 2);
			// The forward shift, with reverse false, applies that ellipsoid's seven terms to the
			// cartesian point from ellipsoid 2.
			xyz = applyDatumShift(xyz.x, xyz.y, xyz.z, zone.ellipsoidID, false);

			// The geodetic height in xyz.z is dropped; only latitude and longitude in radians go
			// on to projection.
			xyz = toGeodetic(xyz.x, xyz.y, xyz.z, zone.ellipsoidID);
			lat = xyz.x;// lat
			lon = xyz.y;// lon
			result = projectOnZone(lat, lon, zone);
		}
		return result;
	}

	/**
	 * Geodetic radians and height to earth-centred X, Y and Z on the given ellipsoid, using nu = a
	 * / sqrt(1 - e sin^2 lat). That slot must already be loaded, or this throws
	 * NullPointerException.
	 */
	public final Vector3 toCartesian(double lat, double lon, double h, short ellipsoidID)
	{
		double a = ellipsoids[ellipsoidID].a;
		double e = ellipsoids[ellipsoidID].e;

		Vector3 geo = new Vector3(0.0, 0.0, 0.0);
		double sinLat = Math.sin(lat);
		double nu = a / Math.sqrt(1 - e * sinLat * sinLat);
		double r = (nu + h) * Math.cos(lat);
		geo.x = Math.cos(lon) * r;
		geo.y = r * Math.sin(lon);
		// Z uses (1 - e) * nu because e holds the eccentricity squared. At lat 0 this gives Z = 0
		// and X = a + h when lon is 0.
		geo.z = ((1 - e) * nu + h) * sinLat;
		return geo;
	}

	/**
	 * Inverse of toCartesian on the given ellipsoid. The result puts latitude in x, longitude in y
	 * and height in z, with angles in radians.
	 */
	public final Vector3 toGeodetic(double x, double y, double z, short ellipsoidID)
	{
		double a = ellipsoids[ellipsoidID].a;
		double e = ellipsoids[ellipsoidID].e;

		Vector3 geo = new Vector3(0.0, 0.0, 0.0);
		double p = Math.sqrt(x * x + y * y);
		double latOld;
		// The first guess treats the height as zero. Each pass then recomputes the latitude from
		// the prime vertical radius v at the previous latitude.
		double lat = Math.atan2(z, p * (1 - e));
		// iterate the latitude until it settles
		while (true) {
			double v = a / Math.sqrt(1 - e * Math.sin(lat) * Math.sin(lat));
			latOld = lat;
			lat = Math.atan2(z + e * v * Math.sin(lat), p);
			// The loop stops once one pass moves the latitude by 1e-6 rad or less, which is about
			// 6 m on the ground.
			if (Math.abs(lat - latOld) > 1e-6)
				continue;
			// The height uses v from the last pass, which was computed at the latitude before the
			// final update.
			geo.z = p / Math.cos(lat) - v;
			break;
		}
		geo.x = lat;
		geo.y = Math.atan2(y, x);
		return geo;
	}

	/**
	 * Seven-term small-angle shift: x' = (1 + S)x - Rz y + Ry z + Sx, and likewise for y and z.
	 * With reverse set, m becomes -(1 - S) and the sum is negated, giving x' = (1 - S)x + Rz y -
	 * Ry z - Sx.
	 */
	public final Vector3 applyDatumShift(double x, double y, double z, short ellipsoidID, boolean reverse)
	{
		double Sx = ellipsoids[ellipsoidID].Xp;
		double Sy = ellipsoids[ellipsoidID].Yp;
		double Sz = ellipsoids[ellipsoidID].Zp;
		double S = ellipsoids[ellipsoidID].S;
		double Rx = ellipsoids[ellipsoidID].Xr;
		double Ry = ellipsoids[ellipsoidID].Yr;
		double Rz = ellipsoids[ellipsoidID].Zr;

		Vector3 xyz = new Vector3(0.0, 0.0, 0.0);
		// When all seven terms are zero, as for ellipsoids 2 and 12's rotations and scale, only
		// the early return for 2 applies. The input is returned as a new vector without any
		// arithmetic.
		if (Sx == 0.0 && Sy == 0.0 && Sz == 0.0 && S == 0.0 && Rx == 0.0 && Ry == 0.0
			&& Rz == 0.0) {
			xyz.x = x;
			xyz.y = y;
			xyz.z = z;
			return xyz;
		}
		double m;
		if (reverse)
			m = -(1 - S);
		else
			m = 1 + S;
		// Example for ellipsoid 7, whose rotations are zero: x' = (1 + 1e-6) * x + 168, so x =
		// 4000000 becomes 4000172.
		xyz.x = m * x - Rz * y + Ry * z + Sx;
		xyz.y = Rz * x + m * y - Rx * z + Sy;
		xyz.z = -Ry * x + Rx * y + m * z + Sz;
		if (reverse) {
			xyz.x = -xyz.x;
			xyz.y = -xyz.y;
			xyz.z = -xyz.z;
		}
		return xyz;
	}

	/**
	 * Inputs are latitude p and longitude l in radians on the zone's ellipsoid. paramsIDs 6, 9,
	 * 15, 7, 10 and 13 each have their own branch; every other paramsID falls to Transverse
	 * Mercator.
	 */
	public final Point2D projectOnZone(double p, double l, Zone z)
	{
		Point2D xy;
		if (!ensureEllipsoid(z.ellipsoidID))
			return null;
		if (!ensureZone(z.paramsID))
			return null;

		short paramsID = z.paramsID;
		// Conic projectors take their constants from the type passed to LambertConic, not from
		// projectionParams. The ensure calls above still load the params record.
		if (paramsID == 6) {
			if (primaryConic == null)
				primaryConic = new LambertConic((short) 8);
			xy = primaryConic.project(p, l);
		}
		else if (paramsID == 9) {
			if (secondaryConic == null)
				secondaryConic = new LambertConic((short) 11);
			xy = secondaryConic.project(p, l);
		}
		else if (paramsID == 15) {
			if (tertiaryConic == null)
				tertiaryConic = new LambertConic((short) 19);
			xy = tertiaryConic.project(p, l);
		}
		else if (paramsID == 7) {
			// polynomial approximation on scaled offsets in degrees
			double P = AngleUtil.toDegrees(p) * .36 - 16.902866;
			// P and L are scaled offsets in degrees, P from 46.952406 latitude and L from 7.439583
			// longitude. The polynomial below is evaluated in those units.
			double L = AngleUtil.toDegrees(l) * .36 - 2.67825;
			double P2 = P * P;
			double P3 = P2 * P;
			double L2 = L * L;
			double L3 = L2 * L;
			xy = new Point2D(0.0, 0.0);
			// At P = L = 0 every term except the constant drops out, giving X = 0.6 * 1e6 = 600000
			// and Y = 0.2 * 1e6 = 200000.
			xy.X = ((0.2114285339 - 0.010939608 * P - 2.658e-6 * P2 - 8.53e-6 * P3) * L
				   + (4.291e-6 * P - 4.42327e-5 - 3.09e-7 * P2) * L3
				   + 1.97e-8 * L2 * L3
				   + 0.6) * 1e6;

			xy.Y = (0.3087707463 * P + 7.5028e-5 * P2 + 0.000120435 * P3 + 7e-8 * P2 * P3
				   + (0.0037454089 - 0.0001937927 * P + 4.34e-6 * P2 - 3.76e-7 * P2 * P2) * L2
				   + (P * 1.444e-7 + 7.346e-7) * L2 * L2
				   + 0.2) * 1e6;
		}
		else if (paramsID == 10) {
			// Because of this cache, a later paramsID 10 zone on another ellipsoid would reuse the
			// first projector's constants.
			if (obliqueStereo == null)
				obliqueStereo = new ObliqueStereographic((short) 12, ellipsoids[z.ellipsoidID], projectionParams[paramsID]);
			xy = obliqueStereo.project(p, l);
		}
		else if (paramsID == 13) {
			xy = new Point2D(0.0, 0.0);
			// Spherical Mercator form: at the equator, with p = 0, tan(pi/4) = 1, so Y is 0. Near
			// the poles the log grows without bound, which the zone's +/-85.1 latitude limits stay
			// clear of.
			xy.X = l * LAT_LON_GRID_METRES_PER_RADIAN;
			xy.Y = Math.log(Math.tan(AngleUtil.QUARTER_PI + p / 2.0)) * LAT_LON_GRID_METRES_PER_RADIAN;
		}
		else {// Transverse Mercator
			// Series form of Transverse Mercator about the central meridian. It uses the meridian
			// arc for northing and powers of the longitude offset up to the sixth.
			double a = ellipsoids[z.ellipsoidID].a;
			double E = ellipsoids[z.ellipsoidID].e;
			double F0 = projectionParams[paramsID].F0;
			double FE = projectionParams[paramsID].FE;
			double FN = projectionParams[paramsID].FN;
			double O_LON;
			// For UTM the central meridian comes from the zone number, so one params record serves
			// all 60 zones.
			if (paramsID == 3)
				O_LON = centralMeridian(z.zoneNumber);// UTM: from the zone number
			else
				O_LON = projectionParams[paramsID].OLO;

			// Meridian arc plus false northing:
			double northing = meridianArc(p, z) + FN;

			double SP = Math.sin(p);// shorthand
			double CP = Math.cos(p);// shorthand
			double TP = Math.tan(p);// shorthand
			double v = 1 - E * SP * SP;
			double aF0 = a * F0;
			double PS = Math.pow(v, -0.5) * aF0;// nu
			double PS2 = PS / (aF0 * (1 - E) * Math.pow(v, -1.5));// nu / rho
			double nx2 = PS2 - 1;// eta squared
			double CP3 = Math.pow(CP, 3.0);
			double CP5 = Math.pow(CP, 5.0);
			double TP2 = TP * TP;
			double TP4 = TP2 * TP2;
			double TP2x58 = 58 * TP2;
			// The offset is in radians and is not wrapped, so a point far from the central
			// meridian feeds large l2 values into the power series.
			double l2 = l - O_LON;// longitude from central meridian

			xy = new Point2D(0.0, 0.0);
			xy.Y = northing + PS / 2 * SP * CP * l2 * l2
					+ PS / 24 * SP * CP3 * (5 - TP2 + 9 * nx2) * Math.pow(l2, 4.0)
					+ PS / 720 * SP * CP5 * (61 - TP2x58 + TP4) * Math.pow(l2, 6.0);

			// On the central meridian, with l2 = 0, every term but FE vanishes. A UTM point at lon
			// 3 degrees in zone 31 therefore gets X = 500000.
			xy.X = CP * PS * l2
				   + FE
				   + PS / 6 * CP3 * (PS2 - TP2) * Math.pow(l2, 3.0)
				   + PS / 120 * CP5 * (5 - TP2 * 18 + TP4 + 14 * nx2 - TP2x58 * nx2) * Math.pow(l2, 5.0);
		}
		return xy;
	}

	/**
	 * Meridian arc from the origin latitude OLA to the given latitude, times b and F0, using n1 to
	 * n4 from initEllipsoid. Both the ellipsoid and params records must be loaded.
	 */
	public final double meridianArc(double latitude, Zone zone)
	{
		// meridian arc length from the origin latitude, scaled by F0
		Ellipsoid ell = ellipsoids[zone.ellipsoidID];
		double b = ell.b;
		ProjectionParams p = projectionParams[zone.paramsID];
		double f0 = p.F0;
		double ola = p.OLA;
		// p1 is the latitude difference and p2 the sum. With OLA = 0, as for UTM, the arc is 0 at
		// the equator, so the UTM northing there equals FN = 0.
		double p1 = (latitude - ola);
		double p2 = (latitude + ola);
		return b * f0
			   * (ell.n1 * p1
				  - ell.n2 * Math.sin(p1) * Math.cos(p2)
				  + ell.n3 * Math.sin(p1 * 2.0) * Math.cos(2.0 * p2)
				  - ell.n4 * Math.sin(p1 * 3.0) * Math.cos(p2 * 3.0));
	}

	/**
	 * Example: zone 31 gives 31 * 6 - 183 = 3 degrees, returned in radians.
	 */
	public final double centralMeridian(byte zoneNumber)
	{
		// UTM zone central meridian in radians
		return AngleUtil.toRadians(zoneNumber * 6 - 183);
	}

	// Lambert conformal conic with two standard parallels
	public class LambertConic
	{
		public double semiMajor;
		public double falseNorthing;
		public double falseEasting;
		public double originLongitude;
		public double originLatitude;
		public double parallel1;                // first standard parallel
		public double parallel2;                // second standard parallel
		/**
		 * Subtracted from theta in project, which turns the grid about the origin. It is non-zero
		 * only for type 8.
		 */
		public double gridRotation;
		public double sinOrigin;
		public double sinParallel1;
		public double sinParallel2;
		public double eccentricitySquared;
		public double eccentricity;
		public double m1;
		public double m2;
		public double t1;
		public double t2;
		public double t0;
		/**
		 * The cone constant n, which is (ln m1 - ln m2) / (ln t1 - ln t2), computed from the two
		 * standard parallels.
		 */
		public double coneConstant;
		public double factorF;
		public double aF;
		/**
		 * Radius of the origin latitude's parallel. project subtracts rho from it, so the origin
		 * maps to northing falseNorthing.
		 */
		public double rho0;
		public double inverseCone;
		public double halfEccentricity;

		/**
		 * Selects hard-coded ellipsoid and projection constants by type, which must be 8, 11 or
		 * 19, then derives the cone constants shared by every project call.
		 */
		public LambertConic(short type)
		{
			double semiMinor;
			switch (type) {
			case 8:
				semiMajor = 6378388.0;
				falseNorthing = 5400088.44;
				falseEasting = 150000.01;
				originLongitude = 0.07604294;
				originLatitude = 1.57079633;
				parallel1 = 0.86975574;
				parallel2 = 0.8930268;
				gridRotation = AngleUtil.toRadians(0.008138472222222222);
				semiMinor = 6356911.946;
				break;
			case 11:
				semiMajor = 6378249.2;
				falseNorthing = 2200000.0;
				falseEasting = 600000.0;
				originLongitude = 0.040792344;
				originLatitude = 0.816814089;
				parallel1 = 0.801087257;
				parallel2 = 0.832452492;
				gridRotation = 0.0;
				semiMinor = 6356515.0;
				break;
			case 19:
				semiMajor = 6378137.0;
				falseNorthing = 6600000.0;
				falseEasting = 700000.0;
				originLongitude = 0.05235987755982989;
				originLatitude = 0.8115781021773633;
				parallel1 = 0.767944870877505;
				parallel2 = 0.8552113334772214;
				gridRotation = 0.0;
				semiMinor = 6356752.3141;
				break;
			default:
				semiMinor = 0.0;
				break;
			}
			sinOrigin = Math.sin(originLatitude);
			sinParallel1 = Math.sin(parallel1);
			sinParallel2 = Math.sin(parallel2);
			eccentricitySquared = (semiMajor * semiMajor - semiMinor * semiMinor) / (semiMajor * semiMajor);
			eccentricity = Math.sqrt(eccentricitySquared);
			m1 = Math.cos(parallel1) / Math.sqrt(1.0 - eccentricitySquared * sinParallel1 * sinParallel1);
			m2 = Math.cos(parallel2) / Math.sqrt(1.0 - eccentricitySquared * sinParallel2 * sinParallel2);
			t1 = Math.tan(Math.PI / 4 - parallel1 / 2.0)
				 / Math.pow((1.0 - eccentricity * sinParallel1) / (sinParallel1 * eccentricity + 1.0), eccentricity / 2.0);
			t2 = Math.tan(Math.PI / 4 - parallel2 / 2.0)
				 / Math.pow((1.0 - eccentricity * sinParallel2) / (sinParallel2 * eccentricity + 1.0), eccentricity / 2.0);
			t0 = Math.tan(Math.PI / 4 - originLatitude / 2.0)
				 / Math.pow((1.0 - eccentricity * sinOrigin) / (sinOrigin * eccentricity + 1.0), eccentricity / 2.0);
			// For type 8 the origin latitude 1.57079633 is just above pi/2, so the tangent comes
			// out slightly negative. Clamping to 0 keeps Math.pow from returning NaN, and rho0
			// becomes 0.
			if (t0 < 0.0)
				t0 = 0.0;
			coneConstant = (Math.log(m1) - Math.log(m2)) / (Math.log(t1) - Math.log(t2));
			factorF = m1 / (coneConstant * Math.pow(t1, coneConstant));
			aF = semiMajor * factorF;
			// Equals aF * t0^n; with t0 = 0, the type 8 case, it is 0.
			rho0 = semiMajor * factorF * Math.pow(t0, coneConstant);
			inverseCone = 1.0 / coneConstant;
			halfEccentricity = eccentricity / 2.0;
		}

		/**
		 * Latitude and longitude in radians on this conic's own ellipsoid, returning easting and
		 * northing in metres.
		 */
		public Point2D project(double lat, double lon)
		{
			double sinLat = Math.sin(lat);
			double t = Math.tan(AngleUtil.QUARTER_PI - lat / 2.0)
					   / Math.pow((1.0 - eccentricity * sinLat) / (eccentricity * sinLat + 1.0), halfEccentricity);
			// Same guard as t0 in the constructor, for latitudes at or just past the pole.
			if (t < 0.0)
				t = 0.0;
			double rho = aF * Math.pow(t, coneConstant);
			// Example: for a point on the origin longitude, theta is 0, so with no rotation X =
			// falseEasting and Y = falseNorthing + rho0 - rho.
			double theta = coneConstant * (lon - originLongitude);
			Point2D xy = new Point2D(0.0, 0.0);
			xy.X = falseEasting + Math.sin(theta - gridRotation) * rho;
			xy.Y = falseNorthing + rho0 - rho * Math.cos(theta - gridRotation);
			return xy;
		}
	}

	// Oblique stereographic projection via a conformal sphere
	public class ObliqueStereographic
	{
		/**
		 * Projects through a conformal sphere. The constructor fixes the sphere and the origin's
		 * conformal latitude; project maps each point onto the sphere and then applies the
		 * stereographic formula there.
		 */
		public double eccentricitySquared;
		public double eccentricity;
		/**
		 * Exponent n mapping ellipsoid longitude and latitude onto the conformal sphere. It is 1
		 * when e is 0.
		 */
		public double n;
		/**
		 * Constant c, chosen so that the origin latitude lands on conformal latitude chi0.
		 */
		public double sphereConstant;
		public double sinChi0;
		public double chi0;                     // conformal latitude of the origin
		public double cosChi0;
		public double originLongitude;
		public double falseEasting;
		public double falseNorthing;
		public double twoRk0;                   // 2 * sphere radius * scale factor

		/**
		 * The type argument is not read. All constants come from the given ellipsoid record and
		 * params record.
		 */
		public ObliqueStereographic(short type, Ellipsoid ellipsoid, ProjectionParams projectionParams)
		{
			eccentricitySquared = ellipsoid.e;
			eccentricity = Math.sqrt(eccentricitySquared);
			double a = ellipsoid.a;
			double lat0 = projectionParams.OLA;
			double sinLat0 = Math.sin(lat0);
			double cosLat0 = Math.cos(lat0);
			double w = 1.0 - eccentricitySquared * sinLat0 * sinLat0;
			// radius of the conformal sphere: sqrt(rho * nu)
			double r = Math.pow((1.0 - eccentricitySquared) * a / Math.pow(w, 1.5) * (a / Math.pow(w, 0.5)), 0.5);
			// n = sqrt(1 + e^2 cos^4 lat0 / (1 - e^2)), where e^2 is the stored eccentricity
			// squared.
			n = Math.pow(eccentricitySquared * Math.pow(cosLat0, 4.0) / (1.0 - eccentricitySquared) + 1.0, 0.5);
			double w1 = Math.pow((sinLat0 + 1.0) / (1.0 - sinLat0)
								 * Math.pow((1.0 - eccentricity * sinLat0) / (eccentricity * sinLat0 + 1.0), eccentricity), n);
			double sinChi = (w1 - 1.0) / (w1 + 1.0);
			// c is solved from the origin's w1 so that chi0 = asin((c w1 - 1) / (c w1 + 1)).
			sphereConstant = (n + sinLat0) * (1.0 - sinChi) / ((n - sinLat0) * (sinChi + 1.0));
			double w2 = sphereConstant * w1;
			sinChi0 = (w2 - 1.0) / (w2 + 1.0);
			chi0 = Math.asin(sinChi0);
			cosChi0 = Math.cos(chi0);
			originLongitude = projectionParams.OLO;
			falseEasting = projectionParams.FE;
			falseNorthing = projectionParams.FN;
			// Twice the sphere radius sqrt(rho * nu) at the origin, times F0, scales the projected
			// sphere coordinates to metres.
			twoRk0 = r * 2.0 * projectionParams.F0;
		}

		/**
		 * Radians in, metres out. The stereographic projection is made about the origin on the
		 * conformal sphere.
		 */
		public Point2D project(double lat, double lon)
		{
			// Longitude offsets from the origin are scaled by n, so lambda - originLongitude
			// equals n * (lon - originLongitude).
			double lambda = n * (lon - originLongitude) + originLongitude;
			double sinLat = Math.sin(lat);
			double w = sphereConstant * Math.pow((sinLat + 1.0) / (1.0 - sinLat)
												 * Math.pow((1.0 - eccentricity * sinLat) / (sinLat * eccentricity + 1.0), eccentricity), n);
			double sinChi = (w - 1.0) / (w + 1.0);
			double cosChi = Math.cos(Math.asin(sinChi));
			// The denominator is 1 + sin(chi0) sin(chi) + cos(chi0) cos(chi) cos(dlambda). It
			// reaches 0 only at the point opposite the origin.
			double denominator = sinChi0 * sinChi + 1.0 + cosChi0 * cosChi * Math.cos(lambda - originLongitude);
			// At the origin itself chi equals chi0 and the longitude offset is 0, so x =
			// falseEasting and y = falseNorthing.
			double x = falseEasting + twoRk0 * cosChi * Math.sin(lambda - originLongitude) / denominator;
			double y = falseNorthing + twoRk0 * (sinChi * cosChi0 - cosChi * sinChi0 * Math.cos(lambda - originLongitude)) / denominator;
			return new Point2D(x, y);
		}
	}
}
