/*
 * Exposes string resource ids under the names the code uses. Each field is a copy of the matching
 * generated R.string constant, so both names give the same int id. The class is abstract and holds
 * nothing but these constants.
 */
package res;

import com.zenvira.whitenoise.pro.R;

/**
 * String resources under the names the code uses, as the generated R constants.
 */
@SuppressWarnings("ALL")
public abstract class StringIds
    {
    public static final int mix_pad_hint_title = R.string.mix_pad_hint_title;
    public static final int mix_pad_hint_detail = R.string.mix_pad_hint_detail;
    public static final int mix_pad_empty = R.string.mix_pad_empty;
    public static final int import_missing_sound = R.string.import_missing_sound;
    public static final int missing_sound_title = R.string.missing_sound_title;
    public static final int missing_sound_message = R.string.missing_sound_message;
    public static final int download = R.string.download;
    public static final int delete = R.string.delete;
    public static final int cancel = R.string.cancel;
    }
