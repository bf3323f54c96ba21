/* Stand-in for Realm's io.realm.RealmResults (see Realm.java): a query's matches, in order. */
package io.realm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;

/**
 * A fixed copy of the matches, unlike Realm's live, self-updating results.
 */
public class RealmResults<E> extends ArrayList<E> {

    RealmResults(Collection<E> matches) {
        super(matches);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public RealmResults<E> sort(String fieldName, Sort sortOrder) {
        Comparator<E> order = Comparator.comparing(object -> (Comparable) RealmQuery.value(object, fieldName), Comparator.nullsFirst(Comparator.naturalOrder()));
        RealmResults<E> sorted = new RealmResults<>(this);
        sorted.sort(sortOrder == Sort.ASCENDING ? order : order.reversed());
        return sorted;
    }
}
