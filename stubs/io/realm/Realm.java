/*
 * Stand-in for Realm (io.realm:realm-android-library). The real library's librealm-jni.so is built
 * for Android only and cannot load on the JVM that Robolectric runs on, so this keeps the objects in
 * memory, with only the members this project calls, under Realm's names. Realm.init starts an empty
 * store.
 */
package io.realm;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Realm {

    private static List<RealmObject> store = new CopyOnWriteArrayList<>();

    public interface Transaction {
        void execute(Realm realm);
    }

    public static void init(Context context) {
        store = new CopyOnWriteArrayList<>();
    }

    public static Realm getDefaultInstance() {
        return new Realm();
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(clazz, store);
    }

    public void executeTransaction(Transaction transaction) {
        synchronized (Realm.class) {
            transaction.execute(this);
        }
    }

    public <E extends RealmObject> E copyToRealm(E object) {
        store.add(object);
        return object;
    }

    public void close() {
    }
}
