package res;

import com.zenvira.whitenoise.pro.R;

/**
 * Array resources under the names the code uses, as the generated R constants.
 */
@SuppressWarnings("ALL")
public abstract class ArrayIds
    {
    public static final int bufferSizes = R.array.bufferSizes;
    public static final int clockTypes  = R.array.clockTypes;
    public static final int threadedPlaybackModes = R.array.threadedPlaybackModes;
    }
