/*
 * Keeps a 384x384 off-screen image as a wrap-around cache of map tiles and copies a 360x360 window
 * of it to the screen. updateViewport turns a pixel position into a 24-tile range of columns and
 * rows, and passes only the newly exposed strip to repaintRect, which draws terrain, overlay and
 * marker cells at positions taken modulo the buffer size. paintMap then blits the buffer in up to
 * four clipped pieces through drawImagePart, or draws cells straight to the screen through
 * paintLayers. All state is static: the constructor sets the map, initBuffer must run before any
 * repaint, and selectResolution decides whether positions are rescaled.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapRenderer {

    // Size of the cached background buffer
    public static int canvasWidth;
    public static int canvasHeight;

    /**
     * Wrap-around tile cache: the cell at column c, row r is drawn at (c*16 % canvasWidth, r*16 %
     * canvasHeight), so scrolling only repaints the exposed strip.
     */
    public static Image canvasImage;

    /**
     * Graphics of canvasImage; repaintRect and drawMarker draw only through it, so initBuffer must
     * have run first.
     */
    public static Graphics canvasGraphics;

    /**
     * Static, so every instance and every static method works on the map passed to the most recent
     * constructor call.
     */
    public static TileMap map;

    /**
     * Inclusive tile range now held in the buffer, as last set by updateViewport; the next call
     * compares against it to find which columns or rows are new.
     */
    public static int clipLeft;
    public static int clipRight;
    public static int clipTop;
    public static int clipBottom;

    /**
     * When false, paintMap draws nothing outside the debug grid path.
     */
    public static boolean layerEnabled = false;
    /**
     * Set by selectResolution; when true, view positions are rescaled to screenWidth/screenHeight,
     * overlays are left out of the buffer and drawn directly by paintLayers instead.
     */
    public static boolean scaled;
    public static int screenWidth;
    public static int screenHeight;

    /**
     * Resolution table
     * <p/>
     * pairs of width/height, indexed by resolution id
     */
    public static short[] resolutionSizes = {
            400,
            320,
            480,
            320,
            528,
            368,
            576,
            368,
            720,
            368,
            528,
            368,
            640,
            320,
            640,
            320,
            640,
            320,

            480,
            368,
            480,
            368,
            480,
            368,
            480,
            368,

            576,
            368,
            480,
            448
    };

    public static short[] tableSizes = {
            320,
            272,
            352,
            288,
            320,
            288,
            288,
            288,
            320,
            272,
            272,
            272,
            272,
            560,
            400,
            0
    };

    /**
     * paintLayers covers rx..rx+viewCols and ry..ry+viewRows inclusive, so 23 gives 24 cells per
     * side, enough for a 360-pixel view at any sub-tile offset.
     */
    public static int viewRows;
    public static int viewCols;

    /**
     * Constants for the layer loop in repaintRect
     * <p/>
     * Layer 0 = terrain, layer 1 = overlay, layer 2 = markers
     */
    public static byte layerTerrain = 0;

    public static byte layerOverlay = 1;

    public static byte layerMarker = 2;

    /**
     * Whether the cached buffer is blitted instead of painting the tiles directly
     */
    public static boolean useBuffer = true;

    /**
     * Writes the static field, so constructing a second renderer switches the map for all of them.
     */
    public MapRenderer(TileMap map) {
        MapRenderer.map = map;
    }

    /**
     * Setup screen metrics to match a certain resolution
     *
     * @param id index into the resolution table
     */
    public static final void selectResolution(int id) {
        // For id 1 the pair at indices 2 and 3 gives a 480x320 screen size. When neither
        // capability is present, scaled is cleared and the previous screenWidth and screenHeight
        // stay untouched.
        if (DeviceCaps.hasCapability((byte) 2) || DeviceCaps.hasCapability((byte) 4)) {
            scaled = true;
            screenWidth = resolutionSizes[id * 2];
            screenHeight = resolutionSizes[id * 2 + 1];
        } else {
            scaled = false;
        }
    }

    /**
     * 384 is 24 tiles of 16 pixels: a 360-pixel window at an offset of up to 15 pixels touches 24
     * tiles, so the cache holds exactly one view's worth in each direction.
     */
    public static final void initBuffer() {
        canvasWidth = 384;
        canvasHeight = 384;
        canvasImage = Image.createImage(canvasWidth, canvasHeight);
        canvasGraphics = canvasImage.getGraphics();
        viewRows = 23;
        viewCols = 23;
    }

    public final void updateViewport(int mapX, int mapY, boolean force) {
        // In debug grid mode paintMap draws labels directly and never reads the buffer, so it is
        // not kept up to date.
        if (RenderFlags.debugGrid) return;

        // Scale the view position to the selected resolution
        if (scaled) {
            // Maps the full scroll range of the map onto the scroll range of the selected screen
            // size; e.g. screenWidth 480, mapWidthPx 960, mapX 300 gives 300*120/600 = 60.
            mapX = mapX * (screenWidth - 360) / (map.mapWidthPx - 360);
            mapY = mapY * (screenHeight - 360) / (map.mapHeightPx - 360);
        }

        int clipLeftNew = mapX / 16;
        // 24 columns inclusive, matching the 24-tile width of the buffer; rows likewise span
        // clipTopNew..clipTopNew+23.
        int clipRightNew = clipLeftNew + 23;
        int clipTopNew = mapY / 16;
        int clipBottomNew = clipTopNew + 22 + 1;

        // A forced update repaints the whole view range, as needed after the buffer is first
        // created or its contents are no longer valid.
        if (force) {
            repaintRect(clipLeftNew, clipTopNew, clipRightNew, clipBottomNew);
            clipLeft = clipLeftNew;
            clipRight = clipRightNew;
            clipTop = clipTopNew;
            clipBottom = clipBottomNew;
        } else {
            if (clipLeft != clipLeftNew || clipRight != clipRightNew) {
                int uminx;
                int umaxx;
                // Moving right from clipLeft 1 to 2 repaints only column 25 (old right 24 plus
                // one); moving left from 2 to 1 repaints only column 1.
                if (clipLeft < clipLeftNew) {
                    uminx = clipRight + 1;
                    umaxx = clipRightNew;
                } else {
                    uminx = clipLeftNew;
                    umaxx = clipLeft - 1;
                }
                // Uses the new row range, so the vertical step below, which uses the new column
                // range, together covers the corner exposed by a diagonal move.
                repaintRect(uminx, clipTopNew, umaxx, clipBottomNew);
                clipLeft = clipLeftNew;
                clipRight = clipRightNew;
            }

            if (clipTop != clipTopNew || clipBottom != clipBottomNew) {
                int uminy;
                int umaxy;
                if (clipTop < clipTopNew) {
                    uminy = clipBottom + 1;
                    umaxy = clipBottomNew;
                } else {
                    uminy = clipTopNew;
                    umaxy = clipTop - 1;
                }
                repaintRect(clipLeftNew, uminy, clipRightNew, umaxy);
                clipTop = clipTopNew;
                clipBottom = clipBottomNew;
            }
        }
    }

    public final void repaintRect(int minCol, int minRow, int maxCol, int maxRow) {
        // Clamping to the map keeps the cell indexes valid; a strip lying wholly outside the map
        // ends up with min above max and the loops draw nothing.
        if (minCol < 0) {
            minCol = 0;
        }
        if (minRow < 0) {
            minRow = 0;
        }
        if (maxCol >= map.cols) {
            maxCol = map.cols - 1;
        }
        if (maxRow >= map.rows) {
            maxRow = map.rows - 1;
        }

        // Start position inside the wrapped buffer, e.g. minRow 25 gives 400 % 384 = 16; the loops
        // then step by 16 and wrap back to 0 instead of taking the modulus again.
        int dstY = minRow * 16 % canvasHeight;
        for (int row = minRow; row <= maxRow; row++) {
            int dstX = minCol * 16 % canvasWidth;
            for (int col = minCol; col <= maxCol; col++) {
                // val is set again by each of the three handled layers, so layers numbered above 2
                // reach none of the drawing branches.
                int val = 0;
                for (int layer = 0; layer < map.layerCount; layer++) {
                    int cellId;
                    if (layer == layerTerrain) {
                        cellId = map.terrainData[col + map.cols * row];
                        // -1 is kept as the empty-cell value, while other negative values are read
                        // as unsigned, e.g. -2 becomes 254.
                        if (cellId < -1) cellId &= 255;
                        val = cellId;
                    } else if (layer == layerOverlay) {
                        cellId = map.overlayData[col + map.cols * row];
                        if (cellId < -1) cellId &= 255;
                        val = cellId;
                    } else if (layer == layerMarker) {
                        val = map.markerAt(col, row);
                    }

                    if (val >= 0) {
                        if (layer == layerTerrain) {
                            // Two lookups: the terrain table gives a pair (entry index, draw
                            // flags) per cell value, and that entry index selects a pair (sheet
                            // number, frame) in terrainSheet.
                            int idx = map.terrainTable[val << 1] & 0xFF;
                            byte flags = map.terrainTable[(val << 1) + 1];
                            int sidx = idx << 1;
                            byte sheet = map.terrainSheet[sidx++];
                            int frame = map.terrainSheet[sidx] & 255;
                            TileMap.sheets[sheet].draw(canvasGraphics, frame, dstX, dstY, Graphics.TOP | Graphics.LEFT, flags);
                        } else if (layer == layerOverlay) {
                            // Overlays are drawn into the buffer only at native resolution; when
                            // scaled, paintLayers draws them on top at unscaled positions.
                            if (!scaled) {
                                int idx = map.overlayTable[val << 1] & 0xFF;
                                byte flags = map.overlayTable[(val << 1) + 1];
                                int sidx = idx << 1;
                                byte sheet = map.overlaySheet[sidx++];
                                int frame = map.overlaySheet[sidx] & 255;
                                TileMap.sheets[sheet].draw(canvasGraphics, frame, dstX, dstY, Graphics.TOP | Graphics.LEFT, flags);
                            }
                        } else if (layer == layerMarker) {
                            if (RenderFlags.showMarkers) {
                                drawMarker(val, dstX, dstY, row);
                            }
                        }
                    } else if (layer == layerTerrain) {
                        // An empty terrain cell is filled black so stale pixels from a cell that
                        // wrapped onto this buffer position do not show through.
                        canvasGraphics.setColor(0);
                        canvasGraphics.setClip(dstX, dstY, 16, 16);
                        canvasGraphics.fillRect(dstX, dstY, 16, 16);
                    }
                }
                dstX += 16;
                if (dstX >= canvasWidth) {
                    dstX -= canvasWidth;
                }
            }
            dstY += 16;
            if (dstY >= canvasHeight) {
                dstY -= canvasHeight;
            }
        }
    }

    public final void drawMarker(int marker, int dstX, int dstY, int row) {
        // Resets the clip first, because the empty-terrain fill in repaintRect can leave it
        // narrowed to another 16x16 cell.
        canvasGraphics.setClip(0, 0, canvasWidth, canvasHeight);
        switch (marker) {
            case 1:
                canvasGraphics.setColor(0x123456);
                // Fills 15x15 rather than 16x16, leaving a one-pixel gap that outlines each marked
                // cell; values without a case draw nothing.
                canvasGraphics.fillRect(dstX, dstY, 16 - 1, 16 - 1);
                break;

            case 3:
                canvasGraphics.setColor(0x0000FF);
                canvasGraphics.fillRect(dstX, dstY, 16 - 1, 16 - 1);
                canvasGraphics.setColor(0);
                // Cases 3 and 10 also print the map row number of the cell in black over the fill.
                canvasGraphics.drawString(String.valueOf(row), dstX, dstY, Graphics.TOP | Graphics.LEFT);
                break;

            case 4:
            case 5:
            case 6:
                canvasGraphics.setColor(0x000123);
                canvasGraphics.fillRect(dstX, dstY, 16 - 1, 16 - 1);
                break;

            case 8:
            case 9:
                canvasGraphics.setColor(0xFF0E06);
                canvasGraphics.fillRect(dstX, dstY, 16 - 1, 16 - 1);
                break;

            case 10:
                canvasGraphics.setColor(0x00FF00);
                canvasGraphics.fillRect(dstX, dstY, 16 - 1, 16 - 1);
                canvasGraphics.setColor(0);
                canvasGraphics.drawString(String.valueOf(row), dstX, dstY, Graphics.TOP | Graphics.LEFT);
                break;

            case 12:
                canvasGraphics.setColor(0xFFFF06);
                canvasGraphics.fillRect(dstX, dstY, 16 - 1, 16 - 1);
                break;

            case 17:
                canvasGraphics.setColor(0x0000FF);
                canvasGraphics.fillRect(dstX, dstY, 16 - 1, 16 - 1);
                break;

            default:
                break;
        }
    }

    /**
     * Renders the visible part of the map
     *
     * @param g Graphics to paint on
     * @param x X offset in pixels
     * @param y Y offset in pixels
     */
    public final void paintMap(Graphics g, int x, int y) {
        if (RenderFlags.debugGrid) {
            // Paint a grid with cell labels instead of the map
            g.setClip(0, 0, 360, 360);
            g.setColor(0x9F9F9F);
            g.fillRect(0, 0, 360, 360);
            paintCellLabels(x, y, g);
            return;
        }

        int left = 0;
        int top = 0;
        int right = 0;
        int bottom = 0;
        // The unscaled position is kept for paintLayers, which draws at true map positions even
        // after x and y are rescaled below.
        int viewPosX = x, viewPosY = y;
        // Offset into the cached background image
        if (scaled) {
            x = x * (screenWidth - 360) / (map.mapWidthPx - 360);
            y = y * (screenHeight - 360) / (map.mapHeightPx - 360);
            // Source offsets into the buffer: x 400 gives left 16 and right 376, one horizontal
            // piece; x 100 gives left 100 and right 76, so the view wraps past the buffer edge.
            left = x % canvasWidth;
            right = (x + 360) % canvasWidth;
        } else {
            left = x % canvasWidth;
            right = (x + 360) % canvasWidth;
        }

        if (scaled) {
            // In scaled mode the vertical offset is not reduced modulo the buffer height, and once
            // it reaches screenHeight-360 it is held there with bottom left at 0.
            if (y >= screenHeight - 360) {
                top = screenHeight - 360;
            } else {
                top = y;
                bottom = (y + 360) % canvasHeight;
            }
        } else {
            top = y % canvasHeight;
            bottom = (y + 360) % canvasHeight;
        }

        if (layerEnabled) {
            if (!useBuffer) {
                short ry = (short) (viewPosY / 16);
                short rx = (short) (viewPosX / 16);
                byte bx = (byte) (viewPosX % 16);
                byte by = (byte) (viewPosY % 16);
                paintLayers(g, rx, ry, bx, by);
            } else if (right > left) {
                if (bottom > top) {
                    drawImagePart(g, left, top, 360, 360, 0, 0);
                } else {
                    drawImagePart(g, left, top, 360, 360 - bottom, 0, 0);
                    drawImagePart(g, left, 0, 360, bottom, 0, 360 - bottom);
                }
            } else if (bottom > top) {
                // For left 100, right 76: the first piece copies 284 columns starting at 100 to
                // screen x 0, the second copies 76 columns from buffer x 0 to screen x 284,
                // totalling 360.
                drawImagePart(g, left, top, 360 - right, 360, 0, 0);
                drawImagePart(g, 0, top, right, 360, 360 - right, 0);
            } else {
                // Wrapped in both directions, so the four buffer corners are copied to the four
                // screen quadrants.
                drawImagePart(g, left, top, 360 - right, 360 - bottom, 0, 0);
                drawImagePart(g, left, 0, 360 - right, bottom, 0, 360 - bottom);
                drawImagePart(g, 0, top, right, 360 - bottom, 360 - right, 0);
                drawImagePart(g, 0, 0, right, bottom, 360 - right, 360 - bottom);
            }
        }

        // In scaled mode the buffer lacks overlays, so they are painted here on top at the
        // unscaled position.
        if (scaled && layerEnabled) {
            short ry = (short) (viewPosY / 16);
            short rx = (short) (viewPosX / 16);
            byte bx = (byte) (viewPosX % 16);
            byte by = (byte) (viewPosY % 16);
            paintLayers(g, rx, ry, bx, by);
        }
    }

    private void paintLayers(Graphics g, int rx, int ry, int bx, int by) {

        int mapIndex = 0;
        int startRow = ry;
        int endRow = ry + viewRows;
        int startCol = rx;
        int endCol = rx + viewCols;
        for (int row = startRow; row <= endRow; row++) {
            if (row < 0) {
                continue;
            }
            if (row >= map.rows) {
                break;
            }
            for (int col = startCol; col <= endCol; col++) {
                if (col < 0) {
                    continue;
                }
                if (col >= map.cols) {
                    break;
                }
                // Sub-tile offset shifts every cell; e.g. view x 100 gives rx 6, bx 4, so column 6
                // starts at screen x -4.
                int destX = (col - rx) * TileMap.cellWidth - bx;
                int destY = (row - ry) * TileMap.cellHeight - by;
                // Same decoding as repaintRect: -1 stays empty and other values are masked to
                // 0..255; mapIndex is reused for the overlay lookup below.
                if ((mapIndex = map.terrainData[col + row * map.cols]) != -1) {
                    mapIndex &= 0xFF;
                }
                // Terrain is skipped when scaled because the buffer already supplied it at scaled
                // positions.
                if (!scaled && mapIndex > -1) {
                    byte sheetOrder = map.terrainTable[mapIndex << 1];
                    byte flag = map.terrainTable[(mapIndex << 1) + 1];
                    int offset = (sheetOrder & 0xFF) << 1;
                    byte sheet = map.terrainSheet[offset++];
                    byte frame = map.terrainSheet[offset];
                    TileMap.sheets[sheet].draw(g, frame & 0xFF, destX, destY, Graphics.TOP | Graphics.LEFT, flag);

                }
                if ((mapIndex = map.overlayData[col + row * map.cols]) != -1) {
                    mapIndex &= 0xFF;
                }
                if (mapIndex > -1) {
                    byte sheetOrder = map.overlayTable[mapIndex << 1];
                    int sheetIndex = sheetOrder & 0xFF;
                    byte flag = map.overlayTable[(mapIndex << 1) + 1];
                    int offset = sheetIndex << 1;
                    byte sheet = map.overlaySheet[offset++];
                    int frame = map.overlaySheet[offset] & 0xFF;
                    TileMap.sheets[sheet].draw(g, frame, destX, destY, Graphics.TOP | Graphics.LEFT, flag);
                }
            }
        }
    }

    public final void paintCellLabels(int x, int y, Graphics g) {
        // Covers every cell that the 360-pixel window touches, inclusive at both ends, and draws
        // each relative to the view origin.
        int minCol = x / 16;
        int maxCol = (x + 360) / 16;
        int minRow = y / 16;
        int maxRow = (y + 360) / 16;
        for (int row = minRow; row <= maxRow; row++) {
            for (int col = minCol; col <= maxCol; col++) {
                int dx = col * 16;
                int dy = row * 16;
                g.setClip(0, 0, canvasWidth, canvasHeight);
                int tile = map.markerAt(col, row);
                switch (tile) {
                    case 5:
                        g.setColor(0xFFF000);
                        g.fillRect(dx - x, dy - y, 15, 15);
                        g.setColor(0);
                        g.drawString(String.valueOf(tile), dx - x, dy - y, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 6:
                        g.setColor(0x0FF0E0);
                        g.fillRect(dx - x, dy - y, 15, 15);
                        g.setColor(0);
                        g.drawString(String.valueOf(tile), dx - x, dy - y, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 7:
                        g.setColor(0x00F0C0);
                        g.fillRect(dx - x, dy - y, 15, 15);
                        g.setColor(0);
                        g.drawString(String.valueOf(tile), dx - x, dy - y, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 8:
                        g.setColor(0x00FFE0);
                        g.fillRect(dx - x, dy - y, 15, 15);
                        g.setColor(0);
                        g.drawString(String.valueOf(tile), dx - x, dy - y, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 9:
                        g.setColor(0x00FFC0);
                        g.fillRect(dx - x, dy - y, 15, 15);
                        g.setColor(0);
                        g.drawString(String.valueOf(tile), dx - x, dy - y, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 10:
                        // Only case 10 labels the column number instead of the marker value; the
                        // fill colour is chosen from bit 0x40 of markerAt for this cell.
                        if ((map.markerAt(col, row) & 0x40) == 0x40) {
                            g.setColor(0xAA00AA);
                            g.fillRect(dx - x, dy - y, 15, 15);
                        } else {
                            g.setColor(0xAA0000);
                            g.fillRect(dx - x, dy - y, 15, 15);
                        }
                        g.setColor(0);
                        g.drawString(String.valueOf(col), dx - x, dy - y, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 4:
                        g.setColor(0xFFFFE0);
                        g.fillRect(dx - x, dy - y, 15, 15);
                        g.setColor(0);
                        g.drawString(String.valueOf(tile), dx - x, dy - y, Graphics.TOP | Graphics.LEFT);
                        break;
                    // Marker 17 gets a fill with no label.
                    case 17:
                        g.setColor(0x00FEEE);
                        g.fillRect(dx - x, dy - y, 15, 15);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Copies a width x height region of canvasImage starting at (srcX, srcY) to (destX, destY) by
     * clipping to the destination and drawing the whole image shifted by dest minus src; e.g. srcX
     * 100, destX 0 draws the image at x -100.
     */
    public static final void drawImagePart(Graphics g, int srcX, int srcY, int width, int height, int destX, int destY) {
        g.setClip(destX, destY, width, height);
        g.drawImage(canvasImage, destX - srcX, destY - srcY, Graphics.TOP | Graphics.LEFT);
    }
}
