/*
 * Stand-in for io.realm.RealmQuery (see Realm.java). Conditions match model fields by name; they are
 * joined by AND, and or() starts a new group, so a.b.or().c means (a AND b) OR c.
 */
package io.realm;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class RealmQuery<E extends RealmObject> {

    private interface Condition {
        boolean test(Object value);
    }

    private final Class<E> clazz;
    private final List<Object> table;
    private final List<List<Object[]>> groups = new ArrayList<>();

    RealmQuery(Class<E> clazz, List<Object> table) {
        this.clazz = clazz;
        this.table = table;
        groups.add(new ArrayList<Object[]>());
    }

    public RealmQuery<E> equalTo(String field, final String value) {
        return add(field, new Condition() {
            public boolean test(Object v) { return v != null && v.toString().equals(value); }
        });
    }

    public RealmQuery<E> equalTo(String field, final Boolean value) {
        return add(field, new Condition() {
            public boolean test(Object v) { return value.equals(v); }
        });
    }

    public RealmQuery<E> contains(String field, final String value, final Case casing) {
        return add(field, new Condition() {
            public boolean test(Object v) {
                if (v == null) return false;
                if (casing == Case.SENSITIVE) return v.toString().contains(value);
                return v.toString().toLowerCase(Locale.ROOT).contains(value.toLowerCase(Locale.ROOT));
            }
        });
    }

    /**
     * A field that is not a number just fails to match, where Realm rejects a condition on a field
     * of the wrong type with an exception.
     */
    public RealmQuery<E> greaterThan(String field, final long value) {
        return add(field, new Condition() {
            public boolean test(Object v) { return v instanceof Number && ((Number) v).longValue() > value; }
        });
    }

    public RealmQuery<E> or() {
        groups.add(new ArrayList<Object[]>());
        return this;
    }

    public E findFirst() {
        RealmResults<E> all = findAll();
        return all.isEmpty() ? null : all.get(0);
    }

    /**
     * Returns a snapshot list, unlike Realm's findAll, whose results update live as the stored
     * data changes.
     */
    public RealmResults<E> findAll() {
        RealmResults<E> results = new RealmResults<>();
        synchronized (Realm.class) {
            for (Object object : table) {
                if (matches(object)) results.add(clazz.cast(object));
            }
        }
        return results;
    }

    private RealmQuery<E> add(String field, Condition condition) {
        groups.get(groups.size() - 1).add(new Object[] {field, condition});
        return this;
    }

    private boolean matches(Object object) {
        for (List<Object[]> group : groups) {
            boolean all = true;
            for (Object[] c : group) all &= ((Condition) c[1]).test(read(object, (String) c[0]));
            if (all) return true;
        }
        return false;
    }

    private static Object read(Object object, String name) {
        for (Class<?> c = object.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field field = c.getDeclaredField(name);
                field.setAccessible(true);
                return field.get(object);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("No field " + name + " in " + object.getClass().getSimpleName());
    }
}
