/* Stand-in for io.realm.Case (see Realm.java). */
package io.realm;

public enum Case { SENSITIVE, INSENSITIVE }
