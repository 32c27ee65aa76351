/*
 * Stand-in for Realm Java (io.realm), which needs Android's native library and its bytecode plugin and
 * so cannot run on a JVM: an in-memory store, one per process, with only the members the app calls,
 * under the real API's names and signatures. Objects are kept as they are: findFirst() hands back the
 * stored object itself, so a change made inside a transaction stays.
 */
package io.realm;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Realm {

    private static final Map<Class<?>, List<Object>> store = new HashMap<>();
    private static final Realm instance = new Realm();

    public static void init(Context context) {}

    public static Realm getDefaultInstance() {
        return instance;
    }

    public <E extends RealmObject> RealmQuery<E> where(Class<E> clazz) {
        return new RealmQuery<>(clazz, table(clazz));
    }

    /**
     * No transaction is tracked, unlike Realm, where writes outside beginTransaction and
     * commitTransaction throw IllegalStateException.
     */
    public void beginTransaction() {}

    public void commitTransaction() {}

    public void close() {}

    /**
     * Returns the stored objects themselves, unlike Realm, whose copyFromRealm gives detached
     * copies.
     */
    public <E extends RealmObject> List<E> copyFromRealm(Iterable<E> objects) {
        List<E> copy = new ArrayList<>();
        for (E object : objects) copy.add(object);
        return copy;
    }

    public void insert(Collection<? extends RealmObject> objects) {
        synchronized (Realm.class) {
            for (RealmObject object : objects) table(object.getClass()).add(object);
        }
    }

    public void delete(Class<? extends RealmObject> clazz) {
        synchronized (Realm.class) {
            table(clazz).clear();
        }
    }

    /** The stored objects of that class (guarded by Realm.class). */
    private static synchronized List<Object> table(Class<?> clazz) {
        List<Object> table = store.get(clazz);
        if (table == null) {
            table = new ArrayList<>();
            store.put(clazz, table);
        }
        return table;
    }
}
