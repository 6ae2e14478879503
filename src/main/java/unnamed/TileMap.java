/*
 * One map's grid: size in cells and pixels, terrain and overlay bytes per cell with their lookup
 * tables, a marker layer, and tile sheets shared by all maps. markerAt reads a cell's marker and
 * treats any cell outside the grid as 1. release drops the per-map arrays and, when asked, frees
 * and clears the shared sheets.
 */
package unnamed;

/** The cells of a map: terrain and overlay layers, markers, tile sheets. */
public class TileMap {

	public static AnimationLoader[] sheets;
	public static int cellWidth = 16, cellHeight = 16;
	public int cols, rows;
	public int mapWidthPx, mapHeightPx;
	public int layerCount = 3;
	public byte[] terrainData, overlayData;
	public byte[] terrainTable, overlayTable;
	public byte[] terrainSheet, overlaySheet;
	byte[] markers;

	public int markerAt(int col, int row) {
		// Cells are stored row by row, so (col 3, row 2) on a 40-column map is index 83.
		return col < 0 || row < 0 || col >= cols || row >= rows ? 1 : markers[col + cols * row];
	}

	public void release(boolean releaseTileset) {
		terrainData = overlayData = terrainTable = overlayTable = terrainSheet = overlaySheet = markers = null;
		MapRenderer.layerEnabled = false;
		if (releaseTileset && sheets != null) {
			for (int i = 0; i < sheets.length; i++) {
				sheets[i].release();
			}
			sheets = null;
		}
	}
}
