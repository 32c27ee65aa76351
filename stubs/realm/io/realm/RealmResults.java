/* Stand-in for io.realm.RealmResults (see Realm.java): the objects a query found, in stored order. */
package io.realm;

import java.util.ArrayList;

/**
 * A plain mutable list here; Realm's RealmResults is live and throws UnsupportedOperationException
 * on add.
 */
public class RealmResults<E> extends ArrayList<E> {}
