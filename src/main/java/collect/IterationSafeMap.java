package collect;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * A linked map that keeps insertion order and tolerates removals
 * of entries while it is being iterated.
 */
public class IterationSafeMap<K, V> implements Iterable<Map.Entry<K, V>>{

    Node<K, V> head;
    private Node<K, V> tail;
    private final WeakHashMap<RemovalCallback<K, V>, Boolean> iterators = new WeakHashMap<>();
    private int count = 0;

    /** @return an iterator over the elements contained in this map in reverse order, with support for
     * modifications during iteration. */
    public Iterator<Map.Entry<K, V>> descendingIterator() {
        DescendingIterator<K, V> iterator = new DescendingIterator<>(tail, head);
        iterators.put(iterator, false);
        return iterator;
    }

    /**
     * @return an entry that has been inserted the earliest,
     * <code>null</code> if the map is empty.
     */
    public Map.Entry<K, V> oldest() {
        return head;
    }

    /** @return the entry for the given key, or <code>null</code> if it's not in the map */
    protected Node<K, V> find(K key) {
        Node<K, V> cur = this.head;
        while ((cur != null) && (!cur.key.equals(key))) {
            cur = cur.next;
        }
        return cur;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof IterationSafeMap)) {
            return false;
        }
        IterationSafeMap other = (IterationSafeMap) obj;
        if (this.size() != other.size()) {
            return false;
        }
        Iterator<Map.Entry<K, V>> iter1 = this.iterator();
        Iterator iter2 = other.iterator();
        while (iter1.hasNext() && iter2.hasNext()) {
            Map.Entry<K, V> next1 = iter1.next();
            Object next2 = iter2.next();
            if ((next1 == null && next2 != null) || (next1 != null && !next1.equals(next2))) {
                return false;
            }
        }
        return !(iter1.hasNext() || iter2.hasNext());
    }

    /** @return an iterator over the elements contained in this map, with support for
     * modifications during iteration. */
    public IterationSafeMap<K, V>.SupportRemovalIterator iteratorWithRemoval() {
        SupportRemovalIterator iterator = new SupportRemovalIterator();
        iterators.put(iterator, false);
        return iterator;
    }

    @Override
    public int hashCode() {
        int h = 0;
        Iterator<Map.Entry<K, V>> i = this.iterator();
        while (i.hasNext()) {
            h += i.next().hashCode();
        }
        return h;
    }

    /**
     * @return an entry that has been inserted the latest, <code>null</code> if the
     * map is empty.
     */
    public Map.Entry<K, V> newest() {
        return tail;
    }

    @Override
    public Iterator<Map.Entry<K, V>> iterator() {
        AscendingIterator<K, V> iterator = new AscendingIterator<>(head, tail);
        iterators.put(iterator, false);
        return iterator;
    }

    /** Appends the key and value as if this pair is the latest inserted pair entry. */
    Node<K, V> append(K key, V value) {
        Node<K, V> last = new Node<>(key, value);
        count++;
        Node<K, V> tail = this.tail;
        if (tail == null) {
            head = last;
            this.tail = last;
            return last;
        }
        tail.next = last;
        last.prev = tail;
        this.tail = last;
        return last;
    }

    /** If the specified key is not already associated with a value,
     *  associate it with the given value.
     *  @param key The key
     *  @param value The value
     *  @return The value already associated with the key, or <code>null</code> if the pair was added */
    public V putIfAbsent(K key, V value) {
        Node<K, V> entry = find(key);
        if (entry != null) {
            return entry.value;
        }
        append(key, value);
        return null;
    }

    /** Removes a key and its value from the map.
     *  @param key The key
     *  @return The removed value, or <code>null</code> if the key does not exist. */
    public V remove(K key) {
        Node<K, V> toRemove = find(key);
        if (toRemove == null) {
            return null;
        }
        count--;
        if (!iterators.isEmpty()) {
            for (RemovalCallback<K, V> iter : iterators.keySet()) {
                iter.onNodeRemoved(toRemove);
            }
        }

        Node<K, V> prev = toRemove.prev;
        Node<K, V> next = toRemove.next;
        if (prev != null) {
            prev.next = next;
        } else {
            head = next;
        }

        if (next != null) {
            next.prev = prev;
        } else {
            tail = prev;
        }
        toRemove.next = toRemove.prev = null;
        return toRemove.value;
    }

    public int size() {
        return count;
    }

    @Override
    public String toString() {
        StringBuilder result = new StringBuilder();
        result.append("[");
        Iterator<Map.Entry<K, V>> iterator = iterator();
        while (iterator.hasNext()) {
            result.append(iterator.next().toString());
            if (iterator.hasNext()) result.append(", ");
        }
        result.append("]");
        return result.toString();
    }

    /**
     * A basic node entry.
     */
    static class Node<K, V> implements Map.Entry<K, V> {

        final K key;
        final V value;

        Node<K, V> next;
        Node<K, V> prev;

        Node(K key, V value) {
            this.key = key;
            this.value = value;
        }

        @Override
        public K getKey() {
            return key;
        }

        @Override
        public V getValue() {
            return value;
        }

        @Override
        public V setValue(V value) {
            throw new UnsupportedOperationException("An entry modification is not supported");
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof Node)) {
                return false;
            }
            Node entry = (Node) obj;
            return (key.equals(entry.key)) && (value.equals(entry.value));
        }

        @Override
        public int hashCode() {
            return key.hashCode() ^ value.hashCode();
        }

        @Override
        public String toString() {
            return key + "=" + value;
        }
    }

    static class AscendingIterator<K, V> extends SafeIterator<K, V> {

        AscendingIterator(Node<K, V> start, Node<K, V> expectedEnd) {
            super(start, expectedEnd);
        }

        @Override
        Node<K, V> backward(Node<K, V> node) {
            return node.prev;
        }

        @Override
        Node<K, V> forward(Node<K, V> node) {
            return node.next;
        }
    }

    private static class DescendingIterator<K, V> extends SafeIterator<K, V> {

        DescendingIterator(Node<K, V> start, Node<K, V> expectedEnd) {
            super(start, expectedEnd);
        }

        @Override
        Node<K, V> backward(Node<K, V> node) {
            return node.next;
        }

        @Override
        Node<K, V> forward(Node<K, V> node) {
            return node.prev;
        }
    }

    private abstract static class SafeIterator<K, V> extends RemovalCallback<K, V> implements Iterator<Map.Entry<K, V>> {

        Node<K, V> end;
        Node<K, V> next;

        SafeIterator(Node<K, V> start, Node<K, V> end) {
            this.end = end;
            this.next = start;
        }

        private Node<K, V> advance() {
            if (next == end || end == null) {
                return null;
            }
            return forward(next);
        }

        @Override
        public void onNodeRemoved(Node<K, V> node) {
            if (end == node && node == next) {
                next = null;
                end = null;
            }
            if (end == node) {
                end = backward(end);
            }
            if (next == node) {
                next = advance();
            }
        }

        abstract Node<K, V> backward(Node<K, V> node);
        abstract Node<K, V> forward(Node<K, V> node);

        @Override
        public Map.Entry<K, V> next() {
            Node<K, V> current = next;
            next = advance();
            return current;
        }

        @Override
        public boolean hasNext() {
            return next != null;
        }
    }

    public abstract static class RemovalCallback<K, V> {
        abstract void onNodeRemoved(Node<K, V> node);
    }

    public class SupportRemovalIterator extends RemovalCallback<K, V> implements Iterator<Map.Entry<K, V>> {

        private Node<K, V> current;
        private boolean beforeStart = true;

        SupportRemovalIterator() {
        }

        @Override
        void onNodeRemoved(Node<K, V> node) {
            if (node == current) {
                current = current.prev;
                beforeStart = current == null;
            }
        }

        @Override
        public Map.Entry<K, V> next() {
            if (beforeStart) {
                beforeStart = false;
                current = head;
            } else {
                current = current != null ? current.next : null;
            }
            return current;
        }

        @Override
        public boolean hasNext() {
            if (beforeStart) {
                return head != null;
            } else {
                return current != null && current.next != null;
            }
        }
    }
}
