package common.app.res.values;

import com.zenvira.whitenoise.pro.R;

/**
 * Id resources under the names the code uses, as the generated R constants.
 */
@SuppressWarnings("ALL")
public abstract class IdResources
    {
    public static final int tabLayout = R.id.tabLayout;
    public static final int toolbar   = R.id.toolbar;
    }
