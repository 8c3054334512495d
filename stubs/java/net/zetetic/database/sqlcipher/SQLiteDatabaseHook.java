/* Stand-in for net.zetetic:sqlcipher-android's SQLiteDatabaseHook (stubs/, see README): the type of the open
 * helper's hook argument. The platform database the stand-in opens has no key to set, so no hook is called. */
package net.zetetic.database.sqlcipher;

public interface SQLiteDatabaseHook {
}
