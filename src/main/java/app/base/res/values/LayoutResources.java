package app.base.res.values;

/**
 * Layout resources under the names the code uses, as the generated R constants.
 */
@SuppressWarnings("ALL")
public abstract class LayoutResources
    {
    }
