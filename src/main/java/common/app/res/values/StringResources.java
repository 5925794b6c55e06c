package common.app.res.values;

import com.zenvira.whitenoise.pro.R;

/**
 * String resources under the names the code uses, as the generated R constants.
 */
@SuppressWarnings("ALL")
public abstract class StringResources
    {
    public static final int error_audio_title = R.string.error_audio_title;
    public static final int problem_title     = R.string.problem_title;
    public static final int restart           = R.string.restart;
    }
