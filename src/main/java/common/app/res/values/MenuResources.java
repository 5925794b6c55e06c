package common.app.res.values;

/**
 * Menu resources under the names the code uses, as the generated R constants.
 */
@SuppressWarnings("ALL")
public abstract class MenuResources
    {
    }
