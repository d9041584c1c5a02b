/*
 * Stores a height-by-width grid of ints in one row-major array, where the cell at row r and column
 * c sits at index r*width+c. create zeroes it, fill copies a full-size array in, and readCell
 * bounds-checks a cell and places it in the value field.
 */
package unnamed;

public final class Grid {
	
	private static boolean _Grid__success;
	private static int _Grid__whileend;
	private static int _Grid__widthheight;
	
	public int height;
	public int width;
	public int[] cells;

	private static boolean _clear_(Grid _G) { //grid unit method, private scope
		if(_G==null) return false;

		_Grid__widthheight = (_G.height);
		while(_Grid__widthheight>0) {
			_Grid__whileend = (_G.width);
			while(_Grid__whileend>0) {
				_G.cells[((_Grid__widthheight-1)*_G.width)+((_Grid__whileend-1))] = 0;
				_Grid__whileend--;
			}
			_Grid__widthheight--;
		}

		return true;

	}

	public static boolean fill(Grid _G, int[] _cellValues) {
		if(_G==null) return false;
		if(_cellValues==null) return false;
		// Rejects arrays whose length is not exactly height*width, so a partial fill never
		// happens.
		if(_cellValues.length!=(_G.height*_G.width)) return false;

		_Grid__whileend = (_cellValues.length);
		
		while(_Grid__whileend>0) {
			_G.cells[(_Grid__whileend-1)] = _cellValues[(_Grid__whileend-1)];
			_Grid__whileend--;
		}

		return true;
	}

	public static Grid create(int _height, int _width) { //grid unit method
		Grid createGrid = new Grid();
		_Grid__success = createGrid.initialize(_height, _width);
		if(!_Grid__success) return null;
		return createGrid;
	}

	private boolean initialize(int _height, int _width) { //grid unit method, private scope
		if(_height<=0) return false;
		if(_width<=0) return false;

		this.height = _height;
		this.width = _width;
		this.cells = new int[(this.height*this.width)];

		_Grid__success = _clear_(this);
		if(!_Grid__success) return false;

		return true;
	}

	public static boolean readCell(Grid _G, int _height, int _width) {
		if(_G==null) return false;
		if((_height<0)||(_height>=_G.height)) return false;
		if((_width<0)||(_width>=_G.width)) return false;

		// For a grid of width 3, row 1 column 2 reads index 1*3+2 = 5; the cell comes back through
		// value, while the return value only reports success.
		_G.value = _G.cells[(_height*_G.width)+(_width)];

		return true;
	}
	
	public int value;
}
