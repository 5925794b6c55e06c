package app.res;

import com.zenvira.whitenoise.pro.R;

/**
 * Two constants 117 apart, both inlined into readers at compile time.
 */
@SuppressWarnings("ALL")
public abstract class PickerIds
    {
    public static final int idPickerA = 2132017858;
    public static final int idPickerB = 2132017975;

    /**
     * The name the code uses, as the generated R style.
     */
    public static final int dialogTheme = R.style.dialogTheme;
    public static final int mixSettingsDialogTheme = R.style.mixSettingsDialogTheme;

    public static final int idPickerDialog = R.style.idPickerDialog;

    }
