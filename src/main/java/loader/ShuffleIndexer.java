package loader;

import java.util.Random;

/**
 * Hands out 0 .. count - 1 in random order. A start index in that range comes first, so the
 * entry that was chosen to play stays current at index 0.
 */
public final class ShuffleIndexer implements IndexGenerator {
    private final int[] order;
    private int next;

    public ShuffleIndexer(int startIndex, int count) {
        this.order = new int[Math.max(count, 0)];
        for (int i = 0; i < this.order.length; i++) {
            this.order[i] = i;
        }
        int first = 0;
        if (startIndex >= 0 && startIndex < this.order.length) {
            swap(0, startIndex);
            first = 1;
        }
        Random random = new Random();
        for (int i = this.order.length - 1; i > first; i--) {
            swap(i, first + random.nextInt(i - first + 1));
        }
    }

    private void swap(int i, int j) {
        int value = this.order[i];
        this.order[i] = this.order[j];
        this.order[j] = value;
    }

    @Override
    public int next() {
        return this.next < this.order.length ? this.order[this.next++] : -1;
    }
}
