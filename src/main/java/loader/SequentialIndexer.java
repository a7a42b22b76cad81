package loader;

/**
 * Hands out first, first + 1, ... up to count indexes in order.
 */
public final class SequentialIndexer implements IndexGenerator {
    private final int end;
    private int next;

    public SequentialIndexer(int count) {
        this(0, count);
    }

    public SequentialIndexer(int first, int count) {
        this.next = first;
        this.end = first + count;
    }

    @Override
    public int next() {
        return this.next < this.end ? this.next++ : -1;
    }
}
