/*
 * Reads a resource of raw three-byte RGB pixels and maps each pixel to a palette index from 0 to
 * 15. The indices are stored row-major in colorIndices, and colorCounts tallies how many pixels
 * got each index. create sizes both arrays for a height-by-width image and load fills them, so
 * load needs an instance from create, since it dereferences both arrays. Read buffers and loop
 * counters are static fields shared by every instance.
 */
package unnamed;

import java.io.InputStream;

public final class PaletteLoader {
	
	private static boolean _PaletteLoader__expression;
	/**
	 * Each single-byte buffer receives one colour component per read.
	 */
	private static byte[] blue_u = new byte[1];
	private static byte[] green_u = new byte[1];
	private static byte[] red_u = new byte[1];
	private static int _PaletteLoader__arraycount;
	private static int _PaletteLoader__whileloop;
	private static int[] _PaletteLoader__colorval = new int[3];
	private static InputStream _PaletteLoader__inputstream;

	public int[] colorCounts;
	public int[] colorIndices;
	public int height;
	public int width;

	public static boolean load(PaletteLoader _V, String _imgname) {
		if(_V==null) return false;
		if(_imgname==null) return false;

		try {
			_PaletteLoader__whileloop = 0;
			// Counts are reset on every load but colorIndices is not, so a pixel whose colour
			// matches none of the listed triples keeps whatever index an earlier load left there.
			_PaletteLoader__arraycount = _V.colorCounts.length;
			while(_PaletteLoader__arraycount>0) {
				_V.colorCounts[_PaletteLoader__arraycount-1] = 0;
				_PaletteLoader__arraycount--;
			}
			System.gc();

			// If the resource is missing this stream is null, so the first read throws and the
			// catch returns false.
			_PaletteLoader__inputstream = _V.getClass().getResourceAsStream(_imgname);

			// Stops after width*height pixels even if the stream holds more, or earlier if any of
			// the three reads hits end of stream; a trailing one or two bytes are dropped.
			while(_PaletteLoader__whileloop<_V.colorIndices.length) {

				if((_PaletteLoader__inputstream.read(red_u, 0, red_u.length))!=-1) {
					if((_PaletteLoader__inputstream.read(green_u, 0, green_u.length))!=-1) {
						if((_PaletteLoader__inputstream.read(blue_u, 0, blue_u.length))!=-1) {

							// Java bytes are signed, so a component stored as 0xFF reads as -1 and
							// adding 256 turns it back into 255; values 0 to 127 pass through
							// unchanged.
							_PaletteLoader__colorval[0] = red_u[0];
							if(red_u[0]<0) _PaletteLoader__colorval[0]+=256;

							_PaletteLoader__colorval[1] = green_u[0];
							if(green_u[0]<0) _PaletteLoader__colorval[1]+=256;

							_PaletteLoader__colorval[2] = blue_u[0];
							if(blue_u[0]<0) _PaletteLoader__colorval[2]+=256;

							//maps the RGB triple to a palette index and counts it
							if((_PaletteLoader__colorval[0]==0)&&(_PaletteLoader__colorval[1]==0)&&(_PaletteLoader__colorval[2]==0)) {
								_V.colorIndices[_PaletteLoader__whileloop] = 0;
								_V.colorCounts[0]+=1;
							} else if((_PaletteLoader__colorval[0]==0)&&(_PaletteLoader__colorval[1]==0)&&(_PaletteLoader__colorval[2]==255)) {
								_V.colorIndices[_PaletteLoader__whileloop] = 1;
								_V.colorCounts[1]+=1;
							} else if((_PaletteLoader__colorval[0]==0)&&(_PaletteLoader__colorval[1]==255)&&(_PaletteLoader__colorval[2]==255)) {
								_V.colorIndices[_PaletteLoader__whileloop] = 2;
								_V.colorCounts[2]+=1;
							} else if((_PaletteLoader__colorval[0]==0)&&(_PaletteLoader__colorval[1]==0)&&(_PaletteLoader__colorval[2]==128)) {
								_V.colorIndices[_PaletteLoader__whileloop] = 3;
								_V.colorCounts[3]+=1;
							} else if((_PaletteLoader__colorval[0]==0)&&(_PaletteLoader__colorval[1]==128)&&(_PaletteLoader__colorval[2]==128)) {
								_V.colorIndices[_PaletteLoader__whileloop] = 4;
								_V.colorCounts[4]+=1;
							} else if((_PaletteLoader__colorval[0]==0)&&(_PaletteLoader__colorval[1]==128)&&(_PaletteLoader__colorval[2]==0)) {
								_V.colorIndices[_PaletteLoader__whileloop] = 5;
								_V.colorCounts[5]+=1;
							} else if((_PaletteLoader__colorval[0]==128)&&(_PaletteLoader__colorval[1]==0)&&(_PaletteLoader__colorval[2]==0)) {
								_V.colorIndices[_PaletteLoader__whileloop] = 6;
								_V.colorCounts[6]+=1;
							} else if((_PaletteLoader__colorval[0]==128)&&(_PaletteLoader__colorval[1]==128)&&(_PaletteLoader__colorval[2]==0)) {
								_V.colorIndices[_PaletteLoader__whileloop] = 7;
								_V.colorCounts[7]+=1;
							} else if((_PaletteLoader__colorval[0]==128)&&(_PaletteLoader__colorval[1]==128)&&(_PaletteLoader__colorval[2]==128)) {
								_V.colorIndices[_PaletteLoader__whileloop] = 8;
								_V.colorCounts[8]+=1;
							} else if((_PaletteLoader__colorval[0]==0)&&(_PaletteLoader__colorval[1]==255)&&(_PaletteLoader__colorval[2]==0)) {
								_V.colorIndices[_PaletteLoader__whileloop] = 9;
								_V.colorCounts[9]+=1;
							} else if((_PaletteLoader__colorval[0]==192)&&(_PaletteLoader__colorval[1]==192)&&(_PaletteLoader__colorval[2]==192)) {
								_V.colorIndices[_PaletteLoader__whileloop] = 10;
								_V.colorCounts[10]+=1;
							} else if((_PaletteLoader__colorval[0]==255)&&(_PaletteLoader__colorval[1]==0)&&(_PaletteLoader__colorval[2]==255)) {
								_V.colorIndices[_PaletteLoader__whileloop] = 11;
								_V.colorCounts[11]+=1;
							} else if((_PaletteLoader__colorval[0]==255)&&(_PaletteLoader__colorval[1]==0)&&(_PaletteLoader__colorval[2]==0)) {
								_V.colorIndices[_PaletteLoader__whileloop] = 12;
								_V.colorCounts[12]+=1;
							} else if((_PaletteLoader__colorval[0]==128)&&(_PaletteLoader__colorval[1]==0)&&(_PaletteLoader__colorval[2]==128)) {
								_V.colorIndices[_PaletteLoader__whileloop] = 13;
								_V.colorCounts[13]+=1;
							} else if((_PaletteLoader__colorval[0]==255)&&(_PaletteLoader__colorval[1]==255)&&(_PaletteLoader__colorval[2]==0)) {
								// The triple (255,255,0) gets index 15 and (255,255,255) gets 14,
								// so indices are not assigned in branch order.
								_V.colorIndices[_PaletteLoader__whileloop] = 15;
								_V.colorCounts[15]+=1;
							} else if((_PaletteLoader__colorval[0]==255)&&(_PaletteLoader__colorval[1]==255)&&(_PaletteLoader__colorval[2]==255)) {
								_V.colorIndices[_PaletteLoader__whileloop] = 14;
								_V.colorCounts[14]+=1;
							}

							
							// The pixel position advances even for an unmatched colour, which
							// keeps colorIndices aligned with pixel order.
							_PaletteLoader__whileloop++;
						} else {
							break;
						}
					} else {
						break;
					}
				} else {
					break;
				}

			}

			_PaletteLoader__inputstream.close();
			_PaletteLoader__inputstream = null;

		} catch(Exception h) {
			// On any failure the stream is closed if it was opened and load returns false;
			// colorIndices may then be partly filled.
			h.printStackTrace();
			try {
				if(_PaletteLoader__inputstream!=null) _PaletteLoader__inputstream.close();
			} catch(Exception e) {
				e.printStackTrace();
			}
			_PaletteLoader__inputstream = null;
			return false;
		}

		return true;
	}

	public static PaletteLoader create(int l, int w) {
		PaletteLoader createPaletteLoader = new PaletteLoader();
		_PaletteLoader__expression = createPaletteLoader.initialize(l, w);
		if(_PaletteLoader__expression==false) return null;
		return createPaletteLoader;
	}

	/**
	 * Takes height first and width second and always returns true; a negative product l*w makes
	 * the array allocation throw instead.
	 */
	private boolean initialize(int l, int w) { //private scope
		colorCounts = new int[16];
		colorIndices = new int[l*w];
		width = w;
		height = l;
		return true;
	}
}
