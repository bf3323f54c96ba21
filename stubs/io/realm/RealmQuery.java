/* Stand-in for Realm's io.realm.RealmQuery (see Realm.java): filters the in-memory store by field. */
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class RealmQuery<E> {

    private final List<E> matches = new ArrayList<>();

    /**
     * Matches are picked here, when the query is built, unlike Realm, which runs the query at
     * findAll or findFirst.
     */
    RealmQuery(Class<E> clazz, List<?> store) {
        for (Object object : store) {
            if (clazz.isInstance(object))
                matches.add(clazz.cast(object));
        }
    }

    /** The field may be a link path such as "playlist.id". */
    public RealmQuery<E> equalTo(String fieldName, String value) {
        matches.removeIf(object -> !Objects.equals(value, value(object, fieldName)));
        return this;
    }

    public RealmResults<E> findAll() {
        return new RealmResults<>(matches);
    }

    public E findFirst() {
        return matches.isEmpty() ? null : matches.get(0);
    }

    static Object value(Object object, String fieldName) {
        for (String name : fieldName.split("\\.")) {
            if (object == null)
                return null;
            try {
                Field field = object.getClass().getDeclaredField(name);
                field.setAccessible(true);
                object = field.get(object);
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Invalid field name: " + fieldName, e);
            }
        }
        return object;
    }
}
