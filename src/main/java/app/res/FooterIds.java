/*
 * Holds a single fixed int, idFooterA, read statically by name.
 */
package app.res;

@SuppressWarnings("ALL")
public abstract class FooterIds
	{
    public static final int idFooterA           = 2131361799;

    }
