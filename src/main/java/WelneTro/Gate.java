package WelneTro;

/**
 * Gate — joins objects that signal when they are done (a switch broken, a
 * bouncer hit, an enemy killed, a trigger reached) to objects that wait
 * for that signal (triggers, spawners, attack triggers, waiting chasers).
 *
 * Level file fields: [length, number of sources, sources..., waiters...],
 * object indices counted from the first object of the level's file.
 */
public final class Gate {

    private final GameObject[] sources;
    private final GameObject[] waiters;

    public Gate(int index, int[] fields, int listSize) {
        sources = new GameObject[fields[1]];
        waiters = new GameObject[fields[0] - 1 - sources.length];
        for (int i = 0; i < sources.length; i++) {
            sources[i] = LevelManager.objects.get(listSize + fields[2 + i]);
            sources[i].flags |= 0x20000000;   // sets 0x40000000 when done
        }
        for (int i = 0; i < waiters.length; i++) {
            waiters[i] = LevelManager.objects.get(listSize + fields[2 + sources.length + i]);
            waiters[i].flags |= 0x10000000;   // waits for 0x40000000
        }
    }

    /** Opens the gate, once every source is done. */
    public final void update() {
        for (int i = 0; i < sources.length; i++) {
            if ((sources[i].flags & 0x40000000) == 0) {
                return;
            }
        }
        for (int i = 0; i < waiters.length; i++) {
            waiters[i].flags |= 0x40000000;
        }
    }
}
