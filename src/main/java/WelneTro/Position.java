package WelneTro;

/**
 * Position — an object's motion in 12-bit fixed point: where it is, its
 * velocity (pixels per 100 ms, shifted left 12) and the point it is sent to.
 */
public final class Position {

    /** A point in 12-bit fixed point. */
    public static final class Point {
        public int x;
        public int y;

        /** Direction to another point in degrees shifted left 12: 0 right, 90 up. */
        public final int angleTo(Point other) {
            long dx = other.x - x;
            long dy = y - other.y;
            int best = 0;
            long bestDot = Long.MIN_VALUE;
            for (int a = 0; a < 360; a++) {
                long dot = dx * GameAssets.sinTable[a + 90] + dy * GameAssets.sinTable[a];
                if (dot > bestDot) {
                    bestDot = dot;
                    best = a;
                }
            }
            return best << 12;
        }
    }

    public final Point position = new Point();
    public final Point velocity = new Point();
    public final Point target = new Point();

    private final GameCanvas canvas;
    private final int scale;   // 0x1000 = velocity as it is

    public Position(GameCanvas canvas, GameAssets state, int x, int y, int scale) {
        this.canvas = canvas;
        this.scale = scale;
        position.x = x;
        position.y = y;
    }

    /** Moves by the velocity over the last frame's time (at most 100 ms). */
    public final void advance() {
        long ms = canvas.deltaTime > 100 ? 100 : canvas.deltaTime;
        position.x += (int) (velocity.x * ms * scale / (100L << 12));
        position.y += (int) (velocity.y * ms * scale / (100L << 12));
    }

    /**
     * The player's step: input bits (1 right, 2 left, 4 up, 8 down) push it
     * one pixel that way; it stays on the map.
     */
    public final void applyInput(GameObject obj, int input) {
        position.x += (((input & 1) - ((input >> 1) & 1)) << 12);
        position.y += ((((input >> 3) & 1) - ((input >> 2) & 1)) << 12);
        keepOnMap();
    }

    /** An enemy's step: it stays on the map. */
    public final void applyMove(GameObject obj, int input) {
        keepOnMap();
    }

    /** Stops at the map's edge. */
    private void keepOnMap() {
        int right = (TileMap.tiles[0].length * TileMap.tileWidth - 1) << 12;
        int bottom = (TileMap.tiles.length * TileMap.tileHeight - 1) << 12;
        if (position.x < 0 || position.x > right) {
            position.x = position.x < 0 ? 0 : right;
            velocity.x = 0;
        }
        if (position.y < 0 || position.y > bottom) {
            position.y = position.y < 0 ? 0 : bottom;
            velocity.y = 0;
        }
    }
}
