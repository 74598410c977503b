package WelneTro;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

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
    private int fontWidth;
    private int fontHeight;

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
     * @param collision_detection width of each glyph in pixels
     * @param yStep               height of one glyph row in pixels
     */
    public final void buildFrames(byte[] collision_detection, int yStep) {
        int x = 0;
        int y = 0;
        frameBounds = new byte[collision_detection.length][3];
        fontHeight = yStep;
        for (int i = 0; i < collision_detection.length; i++) {
            frameBounds[i][0] = (byte) (x - 128); // left
            frameBounds[i][1] = (byte) (y - 128); // y
            frameBounds[i][2] = (byte) (collision_detection[i] - 128); // width
            x += collision_detection[i];
            if (x > image.getWidth()) {
                y += yStep;
                frameBounds[i][1] = (byte) (y - 128); // y
                frameBounds[i][0] = (byte) (0 - 128); // left
                x = 0 + collision_detection[i];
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
        this.fontWidth  = image.getWidth()  / cols;
        this.fontHeight = image.getHeight() / rows;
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
            int col = index / columns;
            int row = index - col * columns;
            int clipX = col * fontHeight;
            int clipY = row * fontWidth;
            g.setClip(x, y, fontWidth, fontHeight);
            GameCanvas.screenGraphics.drawImage(image, x - clipY, y - clipX, 0);
        } else {
            int clipX = frameBounds[index][0] + 128;
            int clipY = frameBounds[index][1] + 128;
            int clipW = frameBounds[index][2] + 128;
            g.setClip(x, y, clipW, fontHeight);
            GameCanvas.screenGraphics.drawImage(image, x - clipX, y - clipY, 0);
        }
        g.setClip(0, 0, owner.width, owner.height);
    }

    /**
     * Draws a single cell using the current align mode.
     *
     * @param g the Graphics context to draw into
     * @param occurs  the cell index
     * @param pathway direction (mode 1) or mirror flag (mode 3)
     * @param source  destination X on screen
     * @param dest    destination Y on screen
     */
    public final void drawCell(Graphics g, int occurs, int pathway, int source, int dest) {
        switch (align) {
            case 0: {
                int col = occurs / columns;
                int row = occurs - col * columns;
                int clipX = col * fontHeight;
                int clipY = row * fontWidth;
                g.setClip(source, dest, fontWidth, fontHeight);
                GameCanvas.screenGraphics.drawImage(image, source - clipY, dest - clipX, 0);
                break;
            }
            case 1: {
                if (pathway < 5) {
                    occurs += pathway * columns;
                    int col = occurs / columns;
                    int row = occurs - col * columns;
                    int clipX = col * fontHeight;
                    int clipY = row * fontWidth;
                    g.setClip(source, dest, fontWidth, fontHeight);
                    GameCanvas.screenGraphics.drawImage(image, source - clipY, dest - clipX, 0);
                } else {
                    // directions 5..8 reuse rows 3..0 mirrored in X
                    occurs += (8 - pathway) * columns;
                    int col = occurs / columns;
                    int row = occurs - col * columns;
                    int clipX = col * fontHeight;
                    int clipY = row * fontWidth;
                    GameCanvas.screenGraphics.drawRegion(image, clipY, clipX, fontWidth, fontHeight, 2, source, dest, 0);
                }
                break;
            }
            case 3: {
                if (pathway == 0) {
                    int col = occurs / columns;
                    int row = occurs - col * columns;
                    int clipX = col * fontHeight;
                    int clipY = row * fontWidth;
                    g.setClip(source, dest, fontWidth, fontHeight);
                    GameCanvas.screenGraphics.drawImage(image, source - clipY, dest - clipX, 0);
                } else {
                    int col = occurs / columns;
                    int row = occurs - col * columns;
                    int clipX = col * fontHeight;
                    int clipY = row * fontWidth;
                    GameCanvas.screenGraphics.drawRegion(image, clipY, clipX, fontWidth, fontHeight, 2, source, dest, 0);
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
        return fontWidth;
    }

    public final int getCellHeight()
    {
        return fontHeight;
    }

    /**
     * Draws a line of text using the sprite font on a filled background.
     * '|' characters are skipped.
     */
    public final void drawText(Graphics g, String text, int x, int y, int rgb)
    {
        int textLen = text.length();
        int gap = 0;
        int sourceX = 0;
        g.setColor(rgb);
        g.fillRect(x, y, textWidth(text), getCellHeight());
        for (int i = 0; i < textLen; i++) {
            text.charAt(i);
            int o = text.charAt(i);
            if (o == 124) {
                continue;
            }
            // glyphs start at the space character
            o -= 32;
            drawFrame(g, o, x + sourceX, y);
            sourceX += frameBounds[o][2] + 128 + charSpacing;
        }
    }

    public final int textWidth(String text)
    {
        int textLen = text.length();
        int gap = 0;
        int sourceX = 0;
        for (int i = 0; i < textLen; i++) {
            int o = text.charAt(i);
            if (o == 124) {
                continue;
            }
            o -= 32;
            sourceX += frameBounds[o][2] + 128 + charSpacing;
        }
        return sourceX;
    }
}
