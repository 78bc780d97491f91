/*
 * Exposes an ImmutableMap's keys as an indexed set. Membership, size, iteration and spliterators
 * come from the map, and get(i) reads the key of the i-th entry in the map's entry list, so
 * indices follow entry order.
 */
package util.immutable;

import java.util.Iterator;
import java.util.Spliterator;
import java.util.function.Consumer;

import base.Preconditions;

final class ImmutableMapKeySet<K, V> extends IndexedImmutableSet<K> {
    private final ImmutableMap<K, V> map;

    ImmutableMapKeySet(ImmutableMap<K, V> immutableMap) {
        this.map = immutableMap;
    }

    @Override
    public boolean contains(Object obj) {
        return this.map.containsKey(obj);
    }

    @Override
    public void forEach(Consumer<? super K> consumer) {
        // Rejects a null consumer before any key is visited.
        Preconditions.checkNotNull(consumer);
        this.map.forEach((key, value) -> consumer.accept(key));
    }

    @Override
    K get(int i) {
        return this.map.entrySet().asList().get(i).getKey();
    }

    @Override
    public Iterator<K> iterator() {
        return unmodifiableIterator();
    }

    @Override
    public UnmodifiableIterator<K> unmodifiableIterator() {
        return this.map.keyIterator();
    }

    @Override 
    public int size() {
        return this.map.size();
    }

    @Override
    public Spliterator<K> spliterator() {
        return this.map.keySpliterator();
    }
}
