package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Draws a tile grid through a scrollable viewport. Negative cell values draw from one tile sheet,
 * positive values from the other, and zero draws nothing. The index scratch fields are static and
 * shared by every instance, so calls must not overlap.
 */
public final class MapRenderer
{
	public Grid map;
	public Rect rowBounds;
	public Rect colBounds;
	public Rect viewport;

	public Sprite negativeTiles;
	public Sprite positiveTiles;

	public int offsetX;
	public int offsetY;
	public int viewHeight;
	public int viewWidth;
	public int tileHeight;
	public int tileWidth;
	public int minRow;
	public int maxRow;
	public int minColumn;
	public int maxColumn;
	
	public int backgroundColor;

	private static boolean success = false;

	private static int colIndex = 0;
	private static int[] colEnd = new int[1];
	private static int[] rowEnd = new int[1];
	private static int[] viewColEnd = new int[1];
	private static int[] viewRowEnd = new int[1];
	
	private static int startOffsetX = 0;
	private static int startOffsetY = 0;
	private static int drawX = 0;
	private static int drawY = 0;
	private static int rowIndex = 0;
	private static int[] colStart = new int[1];
	private static int[] rowStart = new int[1];

	public MapRenderer()
	{

	}//end constructor MapRenderer

	/**
	 * mapMin and mapMax must be non-negative with mapMin <= mapMax. Any failed cell read or sprite
	 * draw returns false at once, and the tiles drawn so far stay on screen.
	 */
	public static boolean render(MapRenderer mapRenderer, boolean clear,
		int mapMin, int mapMax, Graphics g)
	{
		if(mapRenderer == null) return false;

		// check parameter integrity
		if(mapMin < 0 || mapMax < 0) return false;
		if(mapMin > mapMax) return false;
		if(g == null) return false;

		// clear the draw region
		if(clear)
		{
			g.setClip(0, 0, mapRenderer.viewWidth, mapRenderer.viewHeight);
			g.setColor(mapRenderer.backgroundColor);
			g.fillRect(0, 0, mapRenderer.viewWidth, mapRenderer.viewHeight);
		}//end clear draw region

		// compute the pixel offset of the first tile
		startOffsetX = mapRenderer.offsetX % mapRenderer.tileWidth * -1;

		// The first tile starts left of or above the origin by the part already scrolled past.
		// With offsetX 37 and tileWidth 16, 37 % 16 is 5, so drawing starts at x = -5. A tile size
		// of zero makes this throw ArithmeticException.
		startOffsetY = mapRenderer.offsetY % mapRenderer.tileHeight * -1;

		// compute the last row & column to draw
		success = computeIndex(colEnd, mapRenderer.viewport.right, mapRenderer.tileWidth);
		// The non-short-circuit &= runs all four index computations even after one fails. The
		// viewport must already hold the current offsets.
		success &= computeIndex(rowEnd, mapRenderer.viewport.bottom, mapRenderer.tileHeight);

		// compute the first row & column to draw
		success &= computeIndex(colStart, mapRenderer.viewport.left, mapRenderer.tileWidth);
		success &= computeIndex(rowStart, mapRenderer.viewport.top, mapRenderer.tileHeight);

		if(!success) return false;

		// draw the tiles inside the viewport
		drawX = 0; drawY = 0;
		// Both loops include their end index, so the row and column holding the viewport's last
		// pixel are drawn.
		for(rowIndex = rowStart[0]; rowIndex <= rowEnd[0]; rowIndex++)
		{
			for(colIndex = colStart[0]; colIndex <= colEnd[0]; colIndex++)
			{
				// read the tile value at this row and column
				success = Grid.readCell(mapRenderer.map, rowIndex, colIndex);
				if(!success) return false;

				// skip tiles whose value lies within [mapMin, mapMax]
				if(mapRenderer.map.value < mapMin || mapRenderer.map.value > mapMax)
				{
					// Screen position is counted from the first visible column. With colStart 2
					// and startOffsetX -5, column 3 is drawn at -5 + 16 = 11.
					drawX = startOffsetX + (colIndex - colStart[0]) * mapRenderer.tileWidth;
					drawY = startOffsetY + (rowIndex - rowStart[0]) * mapRenderer.tileHeight;

					// if the tile value at this row and column is negative, use the negative set
					if(mapRenderer.map.value < 0)
					{
						// Value -1 selects frame 0 of the negative sheet, and -3 selects frame 2.
						success = Sprite.draw(mapRenderer.negativeTiles, (mapRenderer.map.value * -1) - 1,
							drawX, drawY, false, g);
						if(!success) return false;
					}//end negative tile check
					// if the tile value at this row and column is positive, use the positive set
					else if(mapRenderer.map.value > 0)
					{
						// Value 1 selects frame 0 of the positive sheet.
						success = Sprite.draw(mapRenderer.positiveTiles, mapRenderer.map.value - 1,
							drawX, drawY, false, g);
						if(!success) return false;
					}//end positive tile check
				}//end value range check
			}//end column loop
		}//end row loop

		return true;
	}//end function render

	/**
	 * Stores the index of the tile that contains a pixel position. tileLength must be positive,
	 * because zero makes the division throw ArithmeticException. With tileLength 16, positions 32
	 * to 47 give 2 and 48 gives 3.
	 */
	private static boolean computeIndex(int[] index, int position, int tileLength)
	{
		// check parameter integrity
		if(index == null) return false;
		if(position < 0 || tileLength < 0) return false;

		// derive the container index from the integer quotient of the position and the container's size
		index[0] = position / tileLength;

		return true;
	}//end function computeIndex

	/**
	 * Returns null when init rejects the arguments.
	 */
	public static MapRenderer create(Grid map, int containerWidth, int containerHeight, 
		Sprite negativeTiles, Sprite positiveTiles)
	{
		MapRenderer mapRenderer; // temporary reference to the new MapRenderer

		// initialize the instance of MapRenderer
		success = (mapRenderer = new MapRenderer()).init(map, containerWidth, containerHeight,
			negativeTiles, positiveTiles);
		if(!success) return null;

        // return the initialized instance of MapRenderer
        return mapRenderer;
	}//end function create

	/**
	 * Both sheets must have equal frame sizes after setFrameWidth and setFrameHeight are applied,
	 * or the sets are rejected. The tile size is then taken from them.
	 */
	private static boolean setTileSets(MapRenderer mapRenderer, Sprite negativeTiles,
		Sprite positiveTiles)
	{
		// check parameter integrity
		if(mapRenderer == null) return false;
		if(negativeTiles == null || positiveTiles == null) return false;

		// normalize tile image sizes
		success = Sprite.setFrameWidth(negativeTiles, 0);
		success &= Sprite.setFrameHeight(negativeTiles, 0);
		if(!success) return false;

		success = Sprite.setFrameWidth(positiveTiles, 0);
		success &= Sprite.setFrameHeight(positiveTiles, 0);
		if(!success) return false;

		// compare the negative and positive tile sheets' image sizes
		if(negativeTiles.frameWidth != positiveTiles.frameWidth
			|| negativeTiles.frameHeight != positiveTiles.frameHeight) return false;

		// assign the negative and positive tile sets to their respective fields
		mapRenderer.negativeTiles = negativeTiles;
		mapRenderer.positiveTiles = positiveTiles;

		// assign tile pixel size(tile canvas size)
		mapRenderer.tileHeight = negativeTiles.frameHeight;
		mapRenderer.tileWidth = negativeTiles.frameWidth;

		return true;
	}//end function setTileSets

	/**
	 * Clamps the horizontal offset so the view stays inside the map, then rebuilds the viewport
	 * using the current offsetY. For a map of 10 columns of 16 px and viewWidth 64, an offset of
	 * 120 reaches column 11. It is pulled back to 10*16 - 64 = 96.
	 */
	public static boolean setOffsetX(MapRenderer mapRenderer, int offsetX)
	{
		if(mapRenderer == null) return false;

		// a negative offset snaps to the map's left bound
		if(offsetX < 0)
		{
			// set the offset to the map's left bound
			mapRenderer.offsetX = mapRenderer.minColumn * mapRenderer.tileWidth;
		}//end left side check
		// start comparing a given offset x against the map's left and right bounds
		else
		{
			// compute left and right column indices of the given offset x
			success = computeIndex(colEnd, offsetX + mapRenderer.viewWidth - 1, mapRenderer.tileWidth);
			// The right edge is offsetX + viewWidth - 1 because the last visible pixel is
			// inclusive.
			success &= computeIndex(colStart, offsetX, mapRenderer.tileWidth);
			if(!success) return false;
			// check for the position of the offset relative to the map.
			// if the given offset's left and right column indices are within the map's left and right bounds,
			// set the given offset as the users offset.
			if(colStart[0] >= mapRenderer.minColumn && colEnd[0] <= mapRenderer.maxColumn)
			{
				// assign the offset to the users offset x
				mapRenderer.offsetX = offsetX;
			}//end map bounds check
			// left and right bounds are beyond the map's left and right bounds.
			// this means the viewport is larger than the map.
			//	=> do not process offset change
			else if(colStart[0] < mapRenderer.minColumn && colEnd[0] > mapRenderer.maxColumn)
			{
				// Returns false with the offset and viewport left unchanged.
				return false;
			}//end map viewport size(user)check
			// else if the offset is passed the map's leftmost column
			else if(colStart[0] < mapRenderer.minColumn)
			{
				// => set the offset to the map's left bound
				mapRenderer.offsetX = mapRenderer.minColumn * mapRenderer.tileWidth;
			}//end left side check
			// else if the offset is passed the map's rightmost column
			else if(colEnd[0] > mapRenderer.maxColumn)
			{
				// => set the offset to the map's right bound
				mapRenderer.offsetX = (mapRenderer.maxColumn + 1) * mapRenderer.tileWidth - mapRenderer.viewWidth;
			}//end right side check
		}//end leftmost offset check

		// setup the viewport
		success = Rect.set(mapRenderer.viewport, mapRenderer.offsetX, mapRenderer.offsetY,
			mapRenderer.offsetX + mapRenderer.viewWidth - 1, mapRenderer.offsetY + mapRenderer.viewHeight - 1);
		if(!success) return false;

		return true;
	}//end function setOffsetX

	/**
	 * Vertical counterpart of setOffsetX. It clamps against minRow and maxRow and rebuilds the
	 * viewport using the current offsetX.
	 */
	public static boolean setOffsetY(MapRenderer mapRenderer, int offsetY)
	{
		if(mapRenderer == null) return false;

		// a negative offset snaps to the map's top bound
		if(offsetY < 0)
		{
			// set the offset to the map's top bound
			mapRenderer.offsetY = mapRenderer.minRow * mapRenderer.tileHeight;
		}//end top side check
		// start comparing a given offset y against the map's top and bottom bounds
		else
		{
			// compute top and bottom row indices of the given offset y
			success = computeIndex(rowEnd, offsetY + mapRenderer.viewHeight - 1, mapRenderer.tileHeight);
			success &= computeIndex(rowStart, offsetY, mapRenderer.tileHeight);
			if(!success) return false;
			if(rowStart[0] < 0 || rowEnd[0] < 0) return false;
			// check for the position of the offset relative to the map.
			// if the given offset's top and bottom row indices are within the map's top and bottom bounds,
			// set the given offset as the users offset.
			if(rowStart[0] >= mapRenderer.minRow && rowEnd[0] <= mapRenderer.maxRow)
			{
				// assign the offset to the users offset y
				mapRenderer.offsetY = offsetY;
			}//end map bounds check
			// top and bottom bounds are beyond the map's top and bottom bounds.
			// this means the viewport is larger than the map.
			//	=> do not process offset change
			else if(rowStart[0] < mapRenderer.minRow && rowEnd[0] > mapRenderer.maxRow)
			{
				return false;
			}//end map viewport size(user)check
			// else if the offset is passed the map's topmost row
			else if(rowStart[0] < mapRenderer.minRow)
			{
				// => set the offset to the map's top bound
				mapRenderer.offsetY = mapRenderer.minRow * mapRenderer.tileHeight;
			}//end top side check
			// else if the offset is passed the map's bottommost row
			else if(rowEnd[0] > mapRenderer.maxRow)
			{
				// => set the offset to the map's bottom bound
				mapRenderer.offsetY = (mapRenderer.maxRow + 1) * mapRenderer.tileHeight - mapRenderer.viewHeight;
			}//end bottom side check
		}//end topmost offset check

		// setup the viewport
		success = Rect.set(mapRenderer.viewport, mapRenderer.offsetX, mapRenderer.offsetY,
			mapRenderer.offsetX + mapRenderer.viewWidth - 1, mapRenderer.offsetY + mapRenderer.viewHeight - 1);
		if(!success) return false;

		return true;
	}//end function setOffsetY

	/**
	 * Fails when the initial viewport at offset 0,0 reaches past the map's last row or column.
	 * With 16 px tiles and 10 columns, a width of 160 passes (159 / 16 = 9) but 176 fails (175 /
	 * 16 = 10). The background colour 0xFF is blue.
	 */
	private boolean init(Grid map, int containerWidth, int containerHeight,
		Sprite negativeTiles, Sprite positiveTiles)
	{
		if(map == null) return false;
		if(containerWidth <= 0 || containerHeight <= 0) return false;

		// background color of the draw region
		backgroundColor = 0xFF;
		
		// rightmost edge of the map (column on tile map)
		maxColumn = map.width - 1;
		
		// bottommost edge of the map (row on tile map)
		maxRow = map.height - 1;
		
		// leftmost edge of the map (column on tile map)
		minColumn = 0;
		
		// topmost edge of the map (row on tile map)
		minRow = 0;

		// tile canvas height
		tileHeight = 0;
		
		// tile canvas width
		tileWidth = 0;

		// x offset of the tile map reference field to be rendered
		offsetX = 0;
		
		// y offset of the tile map reference field to be rendered
		offsetY = 0;
		
		// size of this container
		viewHeight = 0;
		viewWidth = 0;

		// grid of the tile map to be rendered
		this.map = null;

		// tiles drawn for negative map values
		this.negativeTiles = null;

		// tiles drawn for positive map values
		this.positiveTiles = null;

		// rectangles for storing viewport bounding edges
		rowBounds = null;
		colBounds = null;
		viewport = null;

		// attempt initialization of the rectangle references
		rowBounds = Rect.createEmpty();
		if(rowBounds == null) return false;

		colBounds = Rect.createEmpty();
		if(colBounds == null) return false;

		viewport = Rect.createEmpty();
		if(viewport == null) return false;

		// ============================================================= //

		// set the size of the map container view(user)
		viewHeight = containerHeight;
		viewWidth = containerWidth;

		// set the tile map reference
		this.map = map;

		// set the negative and positive tile sets
		success = setTileSets(this, negativeTiles, positiveTiles);
		// Tile sets must be assigned before the viewport indices are computed. Until then
		// tileWidth and tileHeight are 0, and computeIndex would divide by zero.
		if(!success) return false;

		// -------- initialize the viewport -------------- //

		// setup the viewport
		success = Rect.set(viewport, offsetX, offsetY,
			offsetX + viewWidth - 1, offsetY + viewHeight - 1);
		if(!success) return false;

		// -------- check the viewport against the map's last column and row -------------- //

		// compute the column that contains the right edge of the viewport
		// and the row that contains the bottom edge of the viewport
		// based on the viewport edges
		success = computeIndex(viewColEnd, viewport.right, tileWidth);
		success &= computeIndex(viewRowEnd, viewport.bottom, tileHeight);
		if(!success) return false;

		// the viewport's last column and row must lie within the map
		if(viewRowEnd[0] <= maxRow && viewColEnd[0] <= maxColumn) return true;

		return false;
	}//end function init

}//end class MapRenderer
