/*
 * Presents an ImmutableMap's entries as a set, taking its size, hash code and partial-view flag
 * from the map. contains looks up the entry's key and compares the stored value, so an entry with
 * a null value is never found. RegularEntrySet uses a fixed list of the map's entries for
 * iteration, forEach, spliterator, array copying and asList.
 */
package util.immutable;

import java.util.Iterator;
import java.util.Map;
import java.util.Spliterator;
import java.util.function.Consumer;

abstract class ImmutableMapEntrySet<K, V> extends ImmutableSet.CachingAsList<Map.Entry<K, V>> {

    abstract ImmutableMap<K, V> backingMap();

    @Override
    public int size() {
        return backingMap().size();
    }

    @Override
    public boolean contains(Object object) {
        // True only when the key maps to a non-null value equal to the entry's value. Any argument
        // that is not a Map.Entry gives false.
        boolean z = false;
        if (object instanceof Map.Entry) {
            Map.Entry entry = (Map.Entry) object;
            Object obj = backingMap().get(entry.getKey());
            if (obj != null && obj.equals(entry.getValue())) {
                z = true;
            }
            return z;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return backingMap().hashCode();
    }

    @Override
    boolean isPartialView() {
        return backingMap().isPartialView();
    }

    static final class RegularEntrySet<K, V> extends ImmutableMapEntrySet<K, V> {
        /**
         * The transient fields are left out when this set is serialized.
         */
        private final transient ImmutableList<Map.Entry<K, V>> entries;
        private final transient ImmutableMap<K, V> map;

        RegularEntrySet(ImmutableMap<K, V> immutableMap, ImmutableList<Map.Entry<K, V>> immutableList) {
            this.map = immutableMap;
            this.entries = immutableList;
        }

        RegularEntrySet(ImmutableMap<K, V> immutableMap, Map.Entry<K, V>[] entryArr) {
            this(immutableMap, ImmutableList.asImmutableList(entryArr));
        }

        @Override
        ImmutableMap<K, V> backingMap() {
            return this.map;
        }

        @Override
        int copyIntoArray(Object[] dst, int offset) {
            return this.entries.copyIntoArray(dst, offset);
        }

        @Override
        public void forEach(Consumer<? super Map.Entry<K, V>> consumer) {
            this.entries.forEach(consumer);
        }

        @Override 
        public Iterator<Map.Entry<K, V>> iterator() {
            return unmodifiableIterator();
        }

        @Override 
        public UnmodifiableIterator<Map.Entry<K, V>> unmodifiableIterator() {
            return this.entries.unmodifiableIterator();
        }

        @Override 
        ImmutableList<Map.Entry<K, V>> createAsList() {
            // The asList view pairs this set with the same entries list, so list positions follow
            // entry order.
            return new RegularImmutableAsList<Map.Entry<K, V>>(this, this.entries);
        }

        @Override 
        public Spliterator<Map.Entry<K, V>> spliterator() {
            return this.entries.spliterator();
        }
    }
}
