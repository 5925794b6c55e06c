/*
 * Holds two fixed int constants with consecutive values, 2131034115 and 2131034116.
 */
package app.res;

@SuppressWarnings("ALL")
public abstract class SpacerIds
    {
    public static final int idSpacerA           = 2131034115;
    public static final int idSpacerB           = 2131034116;

    }
