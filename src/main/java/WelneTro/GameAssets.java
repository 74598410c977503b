package WelneTro;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * GameAssets — what the whole game shares: the texts and the routines that
 * draw and wrap them, the art, the sounds, the save data, and the numbers
 * of the level being played.
 */
public final class GameAssets {

    private GameCanvas canvas;
    private final Random generator = new Random();
    private Player sound;          // the sound playing, if any
    private int saveWiped;         // 1 once the save slot has been wiped

    // ── Texts ────────────────────────────────────────────────────────────────
    public static String[] strings;
    public static String label;
    public static String textBuffer;
    public static String[] panelLines;
    public static String[] listItems;
    public static String[] aboutLines;
    public static String[] moreGamesLines;  // the store list
    public static String[] demoLevelLines;
    public static String[] demoOverLines;   // end of the demo
    public static int language;          // 0 English

    // ── Game ─────────────────────────────────────────────────────────────────
    public static int level;             // level index, 0..4
    public static int mode;              // 0 campaign, 1 single levels
    public static boolean finished;      // the route is done: the replay tally runs
    public static int score;
    public static int bestScore;
    public static int pendingScore;      // tallied, not yet moved into score
    public static int targetScore;       // what the campaign's tally reaches
    public static int sessionGems;       // gems tallied in this level
    public static int lastScore;         // results: mode 1 the score, mode 0 the gems before the level
    public static int baseScore;
    public static GameObject candidate;
    public static Object cache;
    public static int mask;              // input bits the level update takes
    public static long timeOffset;
    public static int popupState;
    public static SaveData storage;
    public static TileMap tileMap;

    /** sin of 0..449 degrees, shifted left 12: cos(a) is sinTable[a + 90]. */
    public static final int[] sinTable = new int[450];

    // ── Art ──────────────────────────────────────────────────────────────────
    public static SpriteSheet font, arrowSheet, unitSheet, playerOverlaySheet, enemyOverlaySheet,
            enemy1Sheet, enemy2Sheet, obstacle1Sheet, obstacle2Sheet, idleSheet, jumpSheet,
            lockOnSheet, stackIconSheet, shadowSheet, buttonIcons, lifeIcons;
    public static Image[] tileImages;
    public static Image shadeImage, buttonBar, heartImage, tokenImage, splashImage,
            introImage1, introImage2, endImage;

    /** Widths of the font's glyphs, ASCII 32 to 126. */
    private static final byte[] GLYPH_WIDTHS = {
            3, 2, 4, 6, 5, 6, 6, 2, 3, 3, 4, 5, 2, 4, 2, 4,
            5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 2, 2, 4, 4, 4, 5, 6,
            5, 5, 5, 5, 5, 5, 5, 5, 2, 5, 5, 5, 6, 5, 5, 5, 5, 5, 5, 6, 5, 6, 6, 5, 6, 5,
            3, 4, 3, 4, 5, 3,
            5, 5, 4, 5, 5, 4, 5, 5, 2, 3, 5, 2, 6, 5, 5, 5, 5, 4, 4, 4, 5, 5, 6, 5, 5, 4,
            4, 1, 4, 5 };

    static {
        for (int a = 0; a < sinTable.length; a++) {
            // Rounds to the nearest integer: a = 30 gives 2048 and a = 90 gives 4096. The table
            // runs to 449, so cos of any angle from 0 to 359 is one lookup.
            sinTable[a] = (int) Math.floor(Math.sin(Math.toRadians(a)) * 4096 + 0.5);
        }
    }

    public GameAssets(GameCanvas canvas) {
        this.canvas = canvas;
        storage = new SaveData();
        // The file is picked by the language index, e.g. strings_0.txt, so language must be set
        // before this constructor runs.
        strings = readLines("/res/strings_" + language + ".txt");

        font = new SpriteSheet(canvas, this, "font.png");
        // The width table holds 95 entries, one per code from 32 to 126, in the order the glyphs
        // sit in font.png.
        font.buildFrames(GLYPH_WIDTHS, 10);
        arrowSheet = sheet("arrow.png", 1, 1, 0);
        unitSheet = sheet("unit.png", 4, 5, 1);
        playerOverlaySheet = sheet("player_overlay.png", 4, 5, 1);
        enemyOverlaySheet = sheet("enemy_overlay.png", 4, 5, 1);
        enemy1Sheet = sheet("enemy1.png", 2, 1, 3);
        enemy2Sheet = sheet("enemy2.png", 2, 1, 3);
        obstacle1Sheet = sheet("obstacle1.png", 1, 1, 3);
        obstacle2Sheet = sheet("obstacle2.png", 5, 1, 3);
        idleSheet = sheet("idle.png", 1, 1, 3);
        jumpSheet = sheet("jump.png", 5, 1, 3);
        lockOnSheet = sheet("lockon.png", 1, 1, 0);
        stackIconSheet = sheet("stack_icon.png", 1, 1, 0);
        shadowSheet = sheet("shadow.png", 1, 1, 0);
        buttonIcons = sheet("buttons.png", 4, 1, 0);
        lifeIcons = sheet("lives.png", 2, 1, 0);

        // Index i holds tile_(i + 1).png, so the files are numbered 1 to 16.
        tileImages = new Image[16];
        for (int i = 0; i < tileImages.length; i++) {
            tileImages[i] = image("tile_" + (i + 1) + ".png");
        }
        shadeImage = image("shade.png");
        buttonBar = image("button_bar.png");
        heartImage = image("heart.png");
        tokenImage = image("token.png");
        splashImage = image("splash.png");
        introImage1 = image("intro1.png");
        introImage2 = image("intro2.png");
        endImage = image("end.png");

        // The strings indices follow the line order of the strings file. Each list is wrapped to
        // 100 pixels and ends with two blank lines.
        aboutLines = loadList(font, strings[66], 100, 900, 2);
        moreGamesLines = loadList(font, strings[67], 100, 900, 2);
        demoLevelLines = loadList(font, strings[85], 100, 900, 2);
        demoOverLines = loadList(font, strings[88], 100, 900, 2);
    }

    private SpriteSheet sheet(String file, int cols, int rows, int align) {
        SpriteSheet s = new SpriteSheet(canvas, this, file);
        s.setGrid(cols, rows);
        s.align = (byte) align;
        return s;
    }

    /**
     * A missing picture yields null instead of stopping the load, so every user of these images
     * has to accept null.
     */
    private static Image image(String file) {
        try {
            return Image.createImage("/res/" + file);
        } catch (IOException e) {
            return null;
        }
    }

    /** The lines of a UTF-8 text resource, each ended by a newline. */
    private static String[] readLines(String path) {
        Vector lines = new Vector();
        try {
            InputStream in = GameAssets.class.getResourceAsStream(path);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // All bytes are read before decoding, so a multi-byte UTF-8 character is never split.
            for (int b; (b = in.read()) != -1; ) {
                bytes.write(b);
            }
            in.close();
            String all = new String(bytes.toByteArray(), "UTF-8");
            // Text after the last newline is dropped, so a resource must end with one. trim() also
            // removes the '\r' of CRLF line ends.
            for (int start = 0, end; (end = all.indexOf('\n', start)) != -1; start = end + 1) {
                lines.addElement(all.substring(start, end).trim());
            }
        } catch (IOException e) {
        }
        // An IOException while reading leaves the list empty, and the result is a zero-length
        // array.
        return toArray(lines);
    }

    private static String[] toArray(Vector lines) {
        String[] out = new String[lines.size()];
        lines.copyInto(out);
        return out;
    }

    // ── Text ─────────────────────────────────────────────────────────────────

    /**
     * Wraps a text into lines no wider than width; '|' starts a new line.
     * At most maxLines lines, then blankLines empty ones (the lists show all
     * but the last entry).
     */
    public final String[] loadList(SpriteSheet f, String text, int width, int maxLines, int blankLines) {
        Vector lines = new Vector();
        String line = "";
        int start = 0;
        // The <= allows one more pass at the very end. Because of it, a trailing '|' yields a
        // final empty line, and an empty text yields one empty line. The cap is only checked here,
        // and one pass can add two lines, so the result can reach maxLines + 1.
        while (start <= text.length() && lines.size() < maxLines) {
            int end = start;
            // A word ends at a space or at '|'. Runs of spaces produce empty words, which are
            // skipped.
            while (end < text.length() && text.charAt(end) != ' ' && text.charAt(end) != '|') {
                end++;
            }
            String word = text.substring(start, end);
            // A word is never split. One wider than width still goes on a line of its own.
            if (line.length() > 0 && f.textWidth(line + " " + word) > width) {
                lines.addElement(line);
                line = word;
            } else if (word.length() > 0) {
                line = line.length() > 0 ? line + " " + word : word;
            }
            // The end of the text or a '|' closes the line even when it is empty, so "||" yields a
            // blank line.
            if (end == text.length() || text.charAt(end) == '|') {
                lines.addElement(line);
                line = "";
            }
            start = end + 1;
        }
        for (int i = 0; i < blankLines; i++) {
            lines.addElement("");
        }
        return toArray(lines);
    }

    /** Draws a text on a black box; align 1 centres it on x. */
    public final void drawLabel(Graphics g, int x, int y, String text, int colour, int align, int border) {
        int w = font.textWidth(text);
        if (align == 1) {
            // Shifts left by half the text width. For a 40-pixel text centred on 120, drawing
            // starts at 100.
            x -= w >> 1;
        }
        g.setColor(0);
        // The box extends border pixels past the text on every side. A 40-pixel text with border 1
        // gets a 42-pixel box starting at x - 1.
        g.fillRect(x - border, y - border, w + (border << 1), font.getCellHeight() + (border << 1));
        font.drawText(g, text, x, y, colour);
    }

    public final void drawSoftKeyLeft(Graphics g, String text) {
        drawLabel(g, 2, canvas.height - 15, text, 0xFFFFFF, 0, 1);
    }

    public final void drawSoftKeyRight(Graphics g, String text) {
        // Right-aligned, with 5 pixels between the text's end and the screen edge.
        drawLabel(g, canvas.width - font.textWidth(text) - 5, canvas.height - 15, text, 0xFFFFFF, 0, 1);
    }

    /** The campaign record: initials and stars. */
    public final String getCampaignRecord() {
        return new String(SaveData.bestInitials) + " " + SaveData.bestStars;
    }

    /** The record of the chosen single level: initials and score. */
    public final String getLevelRecord() {
        return new String(SaveData.initials[level]) + " " + SaveData.levelScores[level];
    }

    // ── Save data ────────────────────────────────────────────────────────────

    /** Wipes the save slot back to its defaults. */
    public final void resetSave() {
        storage.reset();
        // This stays 1 until saveProgress() writes the slot again.
        saveWiped = 1;
    }

    /** 1 once resetSave() has wiped the slot. */
    public final int getSaveWiped() {
        return saveWiped;
    }

    /** Saves the progress into the slot. */
    public final void saveProgress() {
        saveWiped = 0;
        storage.save();
    }

    /** Ends a campaign: no continue, only the first level open, no gems or stars. */
    public final void endCampaign() {
        SaveData.canContinue = 0;
        // One bit per level, so 0x01 leaves only the first level open.
        SaveData.unlockFlags = 0x01;
        SaveData.gems = 0;
        SaveData.stars = 0;
    }

    /** A continued campaign plays at the difficulty it was saved with. */
    public final void prepareGame() {
        storage.readDifficulty();
    }

    /** The sound setting changes: what is playing stops. */
    public final void stopSound() {
        if (sound != null) {
            sound.close();
            sound = null;
        }
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    public static int abs(int value) {
        // Integer.MIN_VALUE has no positive counterpart, so it comes back negative.
        return value < 0 ? -value : value;
    }

    /** A random number from min to max, both included. */
    public final int random(int min, int max) {
        // nextInt needs a positive bound, so max must be at least min. For example, random(1, 6)
        // gives 1 to 6.
        return min + generator.nextInt(max - min + 1);
    }

    /** Plays /res/s{id}.wav loops times, while the sound setting is on. */
    public final void playSound(byte id, int loops) {
        if (SaveData.soundOn != 1) {
            return;
        }
        try {
            // Only one Player exists at a time: the previous sound is closed before a new one
            // starts.
            stopSound();
            sound = Manager.createPlayer(getClass().getResourceAsStream("/res/s" + id + ".wav"), "audio/x-wav");
            // In MMAPI, -1 repeats until stopped and 0 is rejected. A rejected value ends in the
            // catch below with no sound.
            sound.setLoopCount(loops);
            sound.start();
        } catch (Exception e) {
            // Any failure leaves no Player, and the game carries on silently.
            sound = null;
        }
    }
}
