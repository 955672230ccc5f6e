package com.dalvetia.goldilocks.models.gis;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class WorldFile {

	/**
	 * Candidates are tried in this order, and the first readable one wins; for example, .wld is
	 * preferred over .tfw.
	 */
	static final String[] EXTENSIONS = new String[] {"wld", "WLD",
													 "tfw", "TFW",
													 "jgw", "JGW",
													 "pgw", "PGW",
													 "pngw", "PNGW"};

	private final File file;

	/**
	 * affine transform parameters
	 */
	/** x direction pixel size */
	public double pixelSizeX;
	/** y direction pixel size */
	public double pixelSizeY;
	/** y coordinate of the upper-left corner of the upper-left pixel */
	public double originY;
	/** x coordinate of the upper-left corner of the upper-left pixel */
	public double originX;
	/** y rotation parameter */
	public double rotationY;
	/** x rotation parameter */
	public double rotationX;

	/** Cache value, only reset. */
	private double cachedDeterminantStatus = -1;

	/** Cache value, only reset. */
	private double unusedCache = -1;

	private double inverseDeterminant = 0;
	private double[] inverseHelper = null;

	public static WorldFile forFile(File imageFile) throws GISException {
		if (imageFile == null)
			throw new NullPointerException();

		String fileName = imageFile.getAbsolutePath();
		int lastDot = fileName.lastIndexOf('.');
		// The extension is stripped only when a dot exists past index 0.
		if (lastDot > 0) {
			fileName = fileName.substring(0, lastDot);
		}

		File wldFile = null;
		for (String ext : EXTENSIONS) {
			File f = new File(fileName + "." + ext);
			if (f.exists() && f.canRead() && !f.isDirectory()) {
				wldFile = f;
				break;
			}
		}

		if (wldFile == null) {
			throw new GISException("Cannot find or access world file associated with: " + imageFile);
		}

		return new WorldFile(wldFile).parse();
	}

	WorldFile(File file) {
		this.file = file;
		reset();
	}

	/**
	 * Reads the first six lines of the world file and parses them as the
	 * affine transform parameters.
	 */
	private WorldFile parse() throws GISException {
		if (file == null) {
			throw new NullPointerException();
		}

		BufferedReader buff = null;

		try {
			buff = new BufferedReader(new FileReader(file));
		} catch (FileNotFoundException e) {
			throw new GISException(e);
		}

		List<String> valueLines = new ArrayList<String>(6);

		try {
			String line = buff.readLine();
			// At most six lines are kept. A shorter file makes valueLines.get throw below, and
			// that is reported as a GISException.
			while (null != line && valueLines.size() < 6) {
				valueLines.add(line);
				line = buff.readLine();
			}
		} catch (Exception ex) {
			throw new GISException(ex);
		} finally {
			try {
				buff.close();
			} catch (IOException e) {
			}
		}

		// reset the caches before parsing
		reset();

		// try to parse the values we read
		try {
			// World file line order is pixel size X, rotation Y, rotation X, pixel size Y, then
			// the centre of the upper-left pixel.
			pixelSizeX = Double.valueOf(valueLines.get(0));
			rotationY = Double.valueOf(valueLines.get(1));
			rotationX = Double.valueOf(valueLines.get(2));
			pixelSizeY = Double.valueOf(valueLines.get(3));
			// The file gives the pixel centre; shifting by half a pixel gives the corner. With
			// size 0.5, no rotation and a value of 100.0, originX becomes 99.75.
			originX = Double.valueOf(valueLines.get(4)) - 0.5 * (pixelSizeX
					+ rotationX);
			originY = Double.valueOf(valueLines.get(5)) - 0.5 * (pixelSizeY
					+ rotationY);
		} catch (Exception e) {
			throw new GISException(e);
		}

		return this;
	}

	/** Resets the cached inverse transform values. */
	public void reset() {
		// reset caches
		cachedDeterminantStatus = -1;
		unusedCache = -1;
		inverseDeterminant = 0;
		inverseHelper = null;
	}

	public double[] geoToPixel(double longitude, double latitude) {
		final double x = longitude;
		final double y = latitude;
		double[] reference = new double[2];

		// lazy initialization to save memory & time
		if (inverseDeterminant == 0) {
			double det = pixelSizeX * pixelSizeY - rotationY * rotationX;
			if (det != 0)
				inverseDeterminant = 1 / det;
		}

		// lazy initialization to save memory & time
		if (inverseHelper == null) {
			inverseHelper = new double[2];
			inverseHelper[0] = rotationX * originY - pixelSizeY * originX;
			inverseHelper[1] = rotationY * originX - pixelSizeX * originY;
		}

		// This inverts the world file transform using the cached determinant and origin terms, the
		// same form as the forward transform solved for pixel coordinates.
		reference[0] = ((pixelSizeY * x - rotationX * y) + inverseHelper[0])
				* inverseDeterminant;
		reference[1] = ((-rotationY * x + pixelSizeX * y) + inverseHelper[1])
				* inverseDeterminant;

		return reference;
	}
}
