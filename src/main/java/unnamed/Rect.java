/*
 * Axis-aligned rectangle with inclusive edges: width is right-left+1 and height is bottom-top+1.
 * It is empty when left>right or top>bottom, as with the (0,0,-1,-1) that createEmpty and
 * intersect use for no area. The static methods return false only for null arguments and report
 * results through fields or a status array. Scratch values for intersect and intersects are
 * static, so calls on different rectangles share them.
 */
package unnamed;

public final class Rect {
	
	/**
	 * Writes the overlap result into _status[0] and returns true. Each comparison uses the
	 * exclusive end left+width, so sharing a single column counts as overlap: R1 spanning x 0..3
	 * and R2 starting at x 3 give 3<4.
	 */
	private static boolean intersects(boolean[] _status, Rect _R1, Rect _R2) {
		if(_status==null) return false;

		if(_R1==null) return false;
		if(_R2==null) return false;

		_status[0] = false;

		_Rect__expression = Rect.checkEmpty(_R1);
		_Rect__expression &= Rect.checkEmpty(_R2);
		if(_Rect__expression==false) return false;

		if((_R1.empty)||(_R2.empty)) {
			_status[0] = false;
			return true;
		}

		// Width and height are recomputed from the edges because the comparisons below read them,
		// and the edges are public fields that may have been changed directly.
		_Rect__expression = Rect.updateWidth(_R1);
		_Rect__expression &= Rect.updateHeight(_R1);
		if(_Rect__expression==false) return false;

		_Rect__expression = Rect.updateWidth(_R2);
		_Rect__expression &= Rect.updateHeight(_R2);
		if(_Rect__expression==false) return false;

		_Rect__bool = (_R1.left<(_R2.left+_R2.width));
		_Rect__bool &= (_R1.top<(_R2.top+_R2.height));
		_Rect__bool &= (_R2.left<(_R1.left+_R1.width));
		_Rect__bool &= (_R2.top<(_R1.top+_R1.height));

		_status[0] = _Rect__bool;

		return true;
	}

	private static boolean _Rect__expression;
	private static boolean _Rect__bool;
	private static boolean[] Rect_status = new boolean[1];
	private static int _Rect__minimumX;
	private static int _Rect__minimumY;
	private static int[] Rect_part = null;
	private static int _Rect__partH;
	private static int _Rect__j;
	private static int _Rect__k;
	private static int _Rect__rowtemp;
	private static int _Rect__columntemp;
	private static int _Rect__cellposition;
	private static int _Rect__maximumX;
	private static int _Rect__maximumY;
	private static int _Rect__partW;
	
	public int bottom;
	public boolean empty;
	public int height;
	public int left;
	public int right;
	public int top;
	public int width;

	public static boolean updateHeight(Rect _R) { //updates the height data in a rectangle object
		if(_R==null) return false;

		_R.height = ((_R.bottom-_R.top)+1);

		return true;
	}

	public static boolean updateWidth(Rect _R) { //updates the width data in a rectangle object
		if(_R==null) return false;

		_R.width = ((_R.right-_R.left)+1);

		return true;
	}

	public static boolean intersect(Rect _O, Rect _R1, Rect _R2) {
		if(_O==null) return false;

		if(_R1==null) return false;
		if(_R2==null) return false;

		_Rect__expression = Rect.checkEmpty(_R1);
		_Rect__expression &= Rect.checkEmpty(_R2);
		if(_Rect__expression==false) return false;

		if((_R1.empty)||(_R2.empty)) {
			_Rect__expression = Rect.set(_O, 0, 0, -1, -1);
			if(_Rect__expression==false) return false;

			return true;
		}

		_Rect__expression = intersects(Rect_status, _R1, _R2);
		if(_Rect__expression==false) return false;

		if(Rect_status[0]==false) {
			_Rect__expression = Rect.set(_O, 0, 0, -1, -1);
			if(_Rect__expression==false) return false;

			return true;
		}

		// Takes the bounding box of both rectangles as the area of a scratch mask, one int per
		// cell, row-major.
		_Rect__minimumX = _R1.left;
		_Rect__minimumY = _R1.top;
		_Rect__maximumX = _R1.right;
		_Rect__maximumY = _R1.bottom;

		if(_Rect__minimumX>_R2.left) _Rect__minimumX = _R2.left;
		if(_Rect__minimumY>_R2.top) _Rect__minimumY = _R2.top;
		if(_Rect__maximumX<_R2.right) _Rect__maximumX = _R2.right;
		if(_Rect__maximumY<_R2.bottom) _Rect__maximumY = _R2.bottom;

		_Rect__partH = ((_Rect__maximumY-_Rect__minimumY)+1);
		_Rect__partW = ((_Rect__maximumX-_Rect__minimumX)+1);
		Rect_part = new int[(_Rect__partW*_Rect__partH)]; //size of part array using product

		_Rect__rowtemp = 0;
		_Rect__columntemp = 0;
		_Rect__cellposition = 0;

		_Rect__expression = Rect.updateWidth(_R1);
		 _Rect__expression &= Rect.updateHeight(_R1);
		if(_Rect__expression==false) return false;

		// Marks every cell of R1 with 1 in the mask, offset so the bounding box's top-left is
		// index 0.
		_Rect__j = _R1.height;
		while(_Rect__j>0) {
			_Rect__rowtemp = (_R1.height-_Rect__j);
			_Rect__k = _R1.width;
			while(_Rect__k>0) {
				_Rect__columntemp = (_R1.width-_Rect__k);
				_Rect__cellposition = ((_R1.top-_Rect__minimumY+_Rect__rowtemp)*_Rect__partW)+((_R1.left-_Rect__minimumX+_Rect__columntemp));
				Rect_part[_Rect__cellposition] = 1;
				_Rect__k--;
			}
			_Rect__j--;
		}

		// Resets the output to empty so that the first shared cell found below sets its left and
		// top.
		_Rect__expression = Rect.set(_O, 0, 0, -1, -1);
		if(_Rect__expression==false) return false;

		_Rect__expression = Rect.updateWidth(_R2);
		_Rect__expression &= Rect.updateHeight(_R2);
		if(_Rect__expression==false) return false;

		// Scans R2 row by row. Each cell also marked by R1 lies in the overlap; the first one sets
		// left and top and every hit sets right and bottom, so the last hit is the bottom-right
		// corner. For R1 (0,0,3,3) and R2 (2,1,5,4) the mask is 6 by 5 and the output is
		// (2,1,3,3).
		_Rect__j = _R2.height;
		while(_Rect__j>0) {
			_Rect__rowtemp = (_R2.height-_Rect__j);
			_Rect__k = _R2.width;
			while(_Rect__k>0) {
				_Rect__columntemp = (_R2.width-_Rect__k);
				_Rect__cellposition = ((_R2.top-_Rect__minimumY+_Rect__rowtemp)*_Rect__partW)+((_R2.left-_Rect__minimumX+_Rect__columntemp));
				if(Rect_part[_Rect__cellposition]==1) {
					_Rect__expression = Rect.checkEmpty(_O);
					if(_Rect__expression==false) return false;

					if(_O.empty) {
						_O.left = (_R2.left+_Rect__columntemp);
						_O.top = (_R2.top+_Rect__rowtemp);
					}

					_O.right = (_R2.left+_Rect__columntemp);
					_O.bottom = (_R2.top+_Rect__rowtemp);

				}
				_Rect__k--;
			}
			_Rect__j--;
		}

		Rect_part = null;

		_Rect__expression = Rect.updateWidth(_O);
		_Rect__expression &= Rect.updateHeight(_O);
		if(_Rect__expression==false) return false;

		return true;
	}

	/**
	 * Only recomputes the empty flag; returns false solely for a null rectangle.
	 */
	public static boolean checkEmpty(Rect _R) { //checks whether the rect is empty or not
		if(_R==null) return false;

		_R.empty = false;

		if((_R.left>_R.right)||(_R.top>_R.bottom)) _R.empty = true;

		return true;
	}

	public static Rect create(int _left, int _top, int _right, int _bottom) {
		Rect createRect = new Rect();
		_Rect__expression = createRect.initialize(_left, _top, _right, _bottom);
		if(_Rect__expression==false) return null;
		return createRect;
	}

	/**
	 * Builds a rectangle with width and height 0, which checkEmpty marks as empty.
	 */
	public static Rect createEmpty() {
		Rect createRect = new Rect();
		_Rect__expression = createRect.initialize(0, 0, -1, -1);
		if(_Rect__expression==false) return null;
		return createRect;
	}

	public static boolean set(Rect R, int left, int top, int right, int bottom) { //initializes rectangle values to left, top, right, and bottom respectively
		if(R==null) return false;

		R.left = left;
		R.top = top;
		R.right = right;
		R.bottom = bottom;

		_Rect__expression = Rect.updateWidth(R);
		_Rect__expression &= Rect.updateHeight(R);
		if(_Rect__expression==false) return false;

		return true;
	}

	private boolean initialize(int _left, int _top, int _right, int _bottom) {
		_Rect__expression = set(this, _left, _top, _right, _bottom);
		if(_Rect__expression==false) return false;

		return true;
	}
}
