package WelneTro;

/**
 * ActorList — a growable list of GameObjects; flush() puts the list in
 * drawing order, from the top of the map down.
 */
public final class ActorList {

    private GameObject[] items;
    private int count;
    private final int growBy;

    public ActorList(int capacity, int growBy) {
        items = new GameObject[capacity];
        this.growBy = growBy;
    }

    public final void add(GameObject obj) {
        if (count == items.length) {
            // Grows by a fixed step, not by doubling: with capacity 10 and growBy 5 the array goes
            // 10, 15, 20.
            GameObject[] larger = new GameObject[count + growBy];
            System.arraycopy(items, 0, larger, 0, count);
            items = larger;
        }
        items[count++] = obj;
    }

    public final GameObject get(int i) {
        return items[i];
    }

    public final void remove(int i) {
        // Moves the count - i - 1 items after i down one place, so the rest keep their order.
        System.arraycopy(items, i + 1, items, i, count - i - 1);
        // Clears the freed end slot so the array keeps no reference to the removed object.
        items[--count] = null;
    }

    public final int size() {
        return count;
    }

    public final void clear() {
        for (int i = 0; i < count; i++) {
            items[i] = null;
        }
        count = 0;
    }

    /** Sorts by map row (insertion sort, stable) so lower objects are drawn over higher ones. */
    public final void flush() {
        for (int i = 1; i < count; i++) {
            GameObject obj = items[i];
            int j = i - 1;
            // A strict > leaves objects on the same row in the order they were added, which keeps
            // the sort stable.
            while (j >= 0 && items[j].mapY > obj.mapY) {
                items[j + 1] = items[j];
                j--;
            }
            items[j + 1] = obj;
        }
    }

    public final void release() {
        clear();
        items = null;
    }
}
