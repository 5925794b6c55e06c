package app.base.res.values;

/**
 * Dimension resources under the names the code uses, as the generated R constants.
 */
@SuppressWarnings("ALL")
public abstract class DimenResources
    {
    }
