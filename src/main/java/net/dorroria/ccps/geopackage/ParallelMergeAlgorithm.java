package net.dorroria.ccps.geopackage;

import java.util.Iterator;
import java.util.List;

/**
 * Simultaneously step through two sorted lists, comparing the items at the
 * current step with {@code fastCompare} and, where that gives no order, with
 * {@code equal}.
 * <p/>
 * At each step, with A the current item of {@code listT} and B the current
 * item of {@code listV}:
 * <p/>
 * <ol> <li type="1">if {@code fastCompare} is negative, A is removed from
 * {@code listT} and the next item of {@code listT} is taken.</li>
 * <li type="1">if {@code fastCompare} is positive, the next item of
 * {@code listV} is taken; nothing is removed.</li>
 * <li type="1">otherwise, if A and B are equal, B is removed from
 * {@code listV} and both lists advance.</li>
 * <li type="1">otherwise, A is removed from {@code listT} and the next item of
 * {@code listT} is taken.</li>
 * </ol>
 * <p/>
 * An exhausted list is represented by a <code>null</code> item, so
 * {@code fastCompare} must accept <code>null</code> arguments. The algorithm
 * ends when {@code listT} is exhausted and {@code fastCompare} returns zero.
 * <p/>
 * Because this method removes items from the given lists through their
 * iterators, do not make assumptions whether the given lists are empty upon
 * exiting the algorithm.
 *
 * @param <T> The generic type for the left list.
 * @param <V> The generic type for the right list.
 */
public abstract class ParallelMergeAlgorithm<T, V> {

    private final List<T> listT;
    private final List<V> listV;

    /**
     * Create an instance of this algorithm with two lists to compare against
     * each other.
     *
     * The two given lists must be sorted by the same criterion as used by
     * {@code fastCompare}. Otherwise, an element of one list may not find a
     * corresponding element in the other list.
     *
     * @param listT The left list to compare.
     * @param listV The right list to compare.
     */
    public ParallelMergeAlgorithm(List<T> listT, List<V> listV) {
        this.listT = listT;
        this.listV = listV;
    }

    /**
     * Executes the merge comparison with the previously specified lists.
     *
     * @see ParallelMergeAlgorithm
     */
    public final void execute() {
        // Example, comparing by name with fastCompare placing null after every item: T=[a1, b2]
        // and V=[a1, c3]. a matches and a1 leaves V. b sorts before c, so b2 leaves T. V then
        // advances to the end. The result is T=[a1] and V=[c3].
        Iterator<T> ti = listT.iterator();
        Iterator<V> vi = listV.iterator();
        T t = null;
        V v = null;
        // Both flags start true, so the first pass loads the first item of each list.
        boolean incrementt = true;
        boolean incrementv = true;
        while (true) {
            if (incrementt) {
                if (ti.hasNext()) {
                    t = ti.next();
                } else {
                    t = null;
                }
            }
            if (incrementv) {
                if (vi.hasNext()) {
                    v = vi.next();
                } else {
                    v = null;
                }
            }
            // The flags are reset so that only the list whose branch sets its flag advances. The
            // other list keeps its current item.
            incrementt = false;
            incrementv = false;
            // fastCompare may be called twice with the same arguments in one step, so it must give
            // the same answer each time.
            if (fastCompare(t, v) < 0) {
                // Iterator.remove drops the item last returned by next, which is the current t.
                ti.remove();
                incrementt = true;
                continue;
            } else if (fastCompare(t, v) > 0) {
                incrementv = true;
                continue;
            } else {
                // The loop ends once T is exhausted and the comparison is zero. Items still ahead
                // in V stay in place.
                if (t == null) {
                    return;
                }
                // An item of T that compares as zero against an exhausted V is kept.
                if (v == null) {
                    incrementt = true;
                } else if (equal(t, v)) {
                    // A match is removed from V and kept in T.
                    vi.remove();
                    incrementv = true;
                    incrementt = true;
                } else {
                    // An item of T whose key matches but which is not equal is removed from T.
                    ti.remove();
                    incrementt = true;
                }
            }
        }
    }

    /**
     * To be implemented in subclasses.
     *
     * For instance: compare the result of getName() of the two given objects.
     *
     * @param t The object from the left list, or <code>null</code> if that
     * list is exhausted.
     * @param v The object from the right list, or <code>null</code> if that
     * list is exhausted.
     * @return a negative number if the left object comes first, a positive
     * number if the right object comes first, otherwise zero.
     */
    protected abstract long fastCompare(T t, V v);

    /**
     * To be implemented in subclasses.
     *
     * For instance: compare the result of getID() of the two given objects.
     *
     * @param t The first object.
     * @param v The second object.
     * @return <code>true</code> if the two given objects are considered equal,
     * otherwise <code>false</code>.
     */
    protected abstract boolean equal(T t, V v);
}
