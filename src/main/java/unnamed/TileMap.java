/*
 * Holds a tile map of one or more equal-sized layers, each a row-major height*width int array,
 * plus a palette array built by convertRegion. convertRegion reads colour indices from a rectangle
 * of a PaletteLoader and translates each into a tile value. setLayer installs a caller's array as
 * one layer.
 */
package unnamed;

public final class TileMap {

	private static boolean _TileMap__expression;
	private static int[] _TileMap__Loaderarray;
	private static int _TileMap__arraycount;
	private static int _TileMap__ptarray;
	private static int _TileMap__w;
	private static int xset;
	private static int yset;

	public int height;
	public int width;
	public int[][] layers;
	public int[] palette;

	public static boolean convertRegion(TileMap _TM, PaletteLoader _V, int _X, int _Y, int _W, int _H) {
		//maps each palette index inside the region to a tile value

		if(_TM==null) return false;
		if(_V==null) return false;

		// Only the near and far edges are checked against the loader's size: with width 10, X=8
		// and W=2 pass since 8+2=10.
		if((_X<0)||(_Y<0)) return false;
		if((_X+_W)>_V.width) return false;
		if((_Y+_H)>_V.height) return false;

		// palette is replaced on every call and holds W*H entries in row-major order of the
		// region.
		_TM.palette = new int[(_W*_H)];
		_TileMap__Loaderarray = _V.colorIndices;

		_TileMap__ptarray = 0;
		_TileMap__w = _V.width;

		yset = _Y;
		while(yset<=_Y+_H-1) {
			xset = _X;
			while(xset<=_X+_W-1) {
				// Indices 4 and 13, and any other unlisted value, fall to default and leave the
				// entry at 0, the array's initial value. Index 14 also yields 0, so the two cases
				// cannot be told apart afterwards.
				switch(_TileMap__Loaderarray[(yset*_TileMap__w)+xset]) {
					case 0:
						_TM.palette[_TileMap__ptarray] = 8;
						break;
					case 1:
						_TM.palette[_TileMap__ptarray] = 10;
						break;
					case 2:
						_TM.palette[_TileMap__ptarray] = 5;
						break;
					case 3:
						_TM.palette[_TileMap__ptarray] = 2;
						break;
					case 5:
						_TM.palette[_TileMap__ptarray] = 9;
						break;
					case 6:
						_TM.palette[_TileMap__ptarray] = 12;
						break;
					case 7:
						_TM.palette[_TileMap__ptarray] = 4;
						break;
					case 8:
						_TM.palette[_TileMap__ptarray] = 7;
						break;
					case 9:
						_TM.palette[_TileMap__ptarray] = 6;
						break;
					case 10:
						_TM.palette[_TileMap__ptarray] = 1;
						break;
					case 11:
						_TM.palette[_TileMap__ptarray] = 13;
						break;
					case 12:
						_TM.palette[_TileMap__ptarray] = 11;
						break;
					case 14:
						_TM.palette[_TileMap__ptarray] = 0;
						break;
					case 15:
						_TM.palette[_TileMap__ptarray] = 3;
						break;
					default:
						break;
				}

				_TileMap__ptarray++;

				xset++;
			}
			yset++;
		}

		return true;
	}

	public static TileMap create(int z, int l, int w, Grid _cmap, MapRenderer _MR) {
		TileMap createTileMap = new TileMap();

		_TileMap__expression = createTileMap.initialize(z, l, w, _cmap, _MR);
		if(_TileMap__expression==false) return null;

		return createTileMap;
	}

	public static boolean setLayer(TileMap _TM, int _z, int[] _L) { //sets a layer
		if(_TM==null) return false;

		// Layer indices run from 0 to the count given at creation minus 1.
		if((_z<0)||(_z>_TM.layers.length-1)) return false;

		if(_L==null) return false;
		if(_L.length!=(_TM.height*_TM.width)) return false;

		// Stores the caller's array itself, so later changes to that array show in the layer.
		_TM.layers[_z] = _L;

		return true;
	}

	private boolean initialize(int z, int l, int w, Grid _cmap, MapRenderer _MR) { //private scope
		if(z<=0) return false; //bad layer count
		if(l<=0) return false; //bad height
		if(w<=0) return false; //bad width

		if(_cmap==null) return false;
		if(_MR==null) return false;

		layers = new int[z][]; //set the amount of layers in this unit
		width = w; //set the level width
		height = l; //and set the level height
		_TileMap__arraycount = layers.length;
		while(_TileMap__arraycount>0) {
			layers[_TileMap__arraycount-1] = new int[l*w]; //initializes each layer to height*width cells
			_TileMap__arraycount--;
		}

		return true;
	}
}
