/*
 * Holds one fixed int constant, idLauncherA, for static lookup by name.
 */
package app.res;

@SuppressWarnings("ALL")
public abstract class LauncherIds
    {
    public static final int idLauncherA         = 2130970053;
    }
