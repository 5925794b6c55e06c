package app.res;

/**
 * Two constants 117 apart, both inlined into readers at compile time.
 */
@SuppressWarnings("ALL")
public abstract class PickerIds
    {
    public static final int idPickerA = 2132017858;
    public static final int idPickerB = 2132017975;

    }
