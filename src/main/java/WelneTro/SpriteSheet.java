package WelneTro;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * SpriteSheet — loads an image and draws it as a grid of cells or as a
 * font with glyphs of varying width.
 *
 * Frame data is stored as bytes offset by 128 so that values up to 255
 * fit into a signed byte.
 */
public final class SpriteSheet {

    /** The Canvas that created this sprite sheet. */
    private GameCanvas owner;

    /** The source Image loaded from the JAR resource. */
    private Image      image;

    /**
     * Glyph data filled by buildFrames(), each value offset by 128:
     *   frameBounds[ ][0] = source x
     *   frameBounds[ ][1] = source y
     *   frameBounds[ ][2] = glyph width
     */
    private  byte[][] frameBounds;

    /** True if the image is drawn as a uniform grid (setGrid()). */
    private boolean gridMode;

    /** Width and height of one cell in pixels. */
    private int cellWidth;
    private int cellHeight;

    /**
     * Grid size and the extra spacing added after every glyph.
     */
    public int columns;
    public int rows;
    public int charSpacing;

    /**
     * Mode used by drawCell():
     *   0 = plain grid cell
     *   1 = cell chosen by direction; directions of 5 and more are mirrored
     *   3 = cell mirrored in X when the flag is non-zero
     */
    public  byte  align =  0;

    public SpriteSheet() {}

    /**
     * Constructs a SpriteSheet and loads the image from the JAR.
     *
     * @param canvas the Canvas (used to obtain screen dimensions)
     * @param gs     the GameAssets (not stored)
     * @param filename the path relative to /res/, e.g. "icon.png"
     */
    public SpriteSheet(GameCanvas canvas, GameAssets gs, String filename) {
        this.owner = canvas;

        try {
            // The path is resolved under /res/ in the JAR. If loading fails the image stays null,
            // and buildFrames and setGrid, which read its size, need it loaded.
            image = Image.createImage("/res/" + filename);
        } catch (Exception e) {
            // image load failed — image stays null
        }
        gridMode  = false;
    }

    /**
     * Lays out glyphs of the given widths left to right, starting a new row
     * of height yStep whenever a glyph would pass the image's right edge.
     *
     * @param widths              width of each glyph in pixels
     * @param yStep               height of one glyph row in pixels
     */
    public final void buildFrames(byte[] widths, int yStep) {
        int x = 0;
        int y = 0;
        frameBounds = new byte[widths.length][3];
        // Every glyph shares this height, and drawFrame clips font glyphs to it.
        cellHeight = yStep;
        for (int i = 0; i < widths.length; i++) {
            // Each stored value must lie in 0..255 before the -128 offset. For example, width 200
            // is stored as 72 and read back as 200.
            frameBounds[i][0] = (byte) (x - 128); // left
            frameBounds[i][1] = (byte) (y - 128); // y
            frameBounds[i][2] = (byte) (widths[i] - 128); // width
            x += widths[i];
            // A glyph that would end past the right edge moves to x 0 of the next row, while one
            // ending exactly on the edge stays. For example, with an image 100 wide and widths 40,
            // 40, 40, glyphs land at x 0 and 40, then the third goes to x 0 of row yStep and x
            // becomes 40.
            if (x > image.getWidth()) {
                y += yStep;
                frameBounds[i][1] = (byte) (y - 128); // y
                frameBounds[i][0] = (byte) (0 - 128); // left
                x = widths[i];
            }
        }
        gridMode  = false;
    }

    /**
     * Configures a uniform grid.  After calling setGrid(),
     * drawFrame() treats the image as a cols x rows grid.
     *
     * @param cols number of columns in the grid
     * @param rows number of rows in the grid
     */
    public final void setGrid(int cols, int rows) {
        // Integer division: a 100-pixel image split into 3 columns gives 33-pixel cells, and the
        // last pixel column is never reached. A cols or rows of 0 throws ArithmeticException.
        this.cellWidth  = image.getWidth()  / cols;
        this.cellHeight = image.getHeight() / rows;
        this.columns      = cols;
        this.rows      = rows;
        gridMode  = true;
    }

    /**
     * Draws one cell or glyph at the given position.
     *
     * @param g     the Graphics context used for clipping
     * @param index cell or glyph index
     * @param x     destination X
     * @param y     destination Y
     */
    public final void drawFrame(Graphics g, int index, int x, int y) {
        if (gridMode) {
            // Cells are numbered row by row. For example, with 4 columns index 6 is row 1, column
            // 2.
            int row = index / columns;
            int col = index - row * columns;
            int clipX = col * cellWidth;
            int clipY = row * cellHeight;
            g.setClip(x, y, cellWidth, cellHeight);
            // The whole image is drawn shifted so the wanted cell lands at (x, y), and the clip
            // keeps only that cell on screen.
            GameCanvas.screenGraphics.drawImage(image, x - clipX, y - clipY, 0);
        } else {
            int clipX = frameBounds[index][0] + 128;
            int clipY = frameBounds[index][1] + 128;
            int clipW = frameBounds[index][2] + 128;
            g.setClip(x, y, clipW, cellHeight);
            GameCanvas.screenGraphics.drawImage(image, x - clipX, y - clipY, 0);
        }
        // Restore the full-screen clip so later drawing is not confined to this cell.
        g.setClip(0, 0, owner.width, owner.height);
    }

    /**
     * Draws a single cell using the current align mode.
     *
     * @param g the Graphics context to draw into
     * @param index     the cell index
     * @param direction direction (mode 1) or mirror flag (mode 3)
     * @param x         destination X on screen
     * @param y         destination Y on screen
     */
    public final void drawCell(Graphics g, int index, int direction, int x, int y) {
        // Any mode other than 0, 1 or 3 falls to default and draws nothing.
        switch (align) {
            case 0: {
                int row = index / columns;
                int col = index - row * columns;
                int clipX = col * cellWidth;
                int clipY = row * cellHeight;
                g.setClip(x, y, cellWidth, cellHeight);
                GameCanvas.screenGraphics.drawImage(image, x - clipX, y - clipY, 0);
                break;
            }
            case 1: {
                if (direction < 5) {
                    // Direction d picks the cell d rows below index. For example, with 4 columns,
                    // index 1 and direction 2 draw cell 9.
                    index += direction * columns;
                    int row = index / columns;
                    int col = index - row * columns;
                    int clipX = col * cellWidth;
                    int clipY = row * cellHeight;
                    g.setClip(x, y, cellWidth, cellHeight);
                    GameCanvas.screenGraphics.drawImage(image, x - clipX, y - clipY, 0);
                } else {
                    // directions 5..8 reuse rows 3..0 mirrored in X
                    index += (8 - direction) * columns;
                    int row = index / columns;
                    int col = index - row * columns;
                    int clipX = col * cellWidth;
                    int clipY = row * cellHeight;
                    // drawRegion takes the source rectangle directly, so this branch sets no clip.
                    GameCanvas.screenGraphics.drawRegion(image, clipX, clipY, cellWidth, cellHeight, Sprite.TRANS_MIRROR, x, y, 0);
                }
                break;
            }
            case 3: {
                if (direction == 0) {
                    int row = index / columns;
                    int col = index - row * columns;
                    int clipX = col * cellWidth;
                    int clipY = row * cellHeight;
                    g.setClip(x, y, cellWidth, cellHeight);
                    GameCanvas.screenGraphics.drawImage(image, x - clipX, y - clipY, 0);
                } else {
                    int row = index / columns;
                    int col = index - row * columns;
                    int clipX = col * cellWidth;
                    int clipY = row * cellHeight;
                    GameCanvas.screenGraphics.drawRegion(image, clipX, clipY, cellWidth, cellHeight, Sprite.TRANS_MIRROR, x, y, 0);
                }
                break;
            }
            default:
                break;
        }
        g.setClip(0, 0, owner.width, owner.height);
    }

    public final int getCellWidth()
    {
        return cellWidth;
    }

    public final int getCellHeight()
    {
        return cellHeight;
    }

    /**
     * Draws a line of text using the sprite font on a filled background.
     * '|' characters are skipped.
     */
    public final void drawText(Graphics g, String text, int x, int y, int rgb)
    {
        int textLen = text.length();
        int sourceX = 0;
        g.setColor(rgb);
        // The background width comes from textWidth, so it also covers the charSpacing added after
        // the last glyph.
        g.fillRect(x, y, textWidth(text), getCellHeight());
        for (int i = 0; i < textLen; i++) {
            int glyph = text.charAt(i);
            if (glyph == 124) {
                continue;
            }
            // glyphs start at the space character
            glyph -= 32;
            // Characters below the space give a negative glyph index.
            drawFrame(g, glyph, x + sourceX, y);
            // This advance must match textWidth, so the text stays inside the filled background.
            sourceX += frameBounds[glyph][2] + 128 + charSpacing;
        }
    }

    /**
     * Returns the sum of glyph widths plus charSpacing per glyph, skipping '|'. For example,
     * widths 5 and 6 with spacing 1 give 13.
     */
    public final int textWidth(String text)
    {
        int textLen = text.length();
        int sourceX = 0;
        for (int i = 0; i < textLen; i++) {
            int glyph = text.charAt(i);
            if (glyph == 124) {
                continue;
            }
            glyph -= 32;
            sourceX += frameBounds[glyph][2] + 128 + charSpacing;
        }
        return sourceX;
    }
}
