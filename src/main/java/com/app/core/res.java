package com.app.core;

/**
 * Resources under the names the code uses, as the generated R constants, in R's nested classes.
 */
@SuppressWarnings("ALL")
public final class res {

    private res() {
    }

    public static final class drawable {
    }

    public static final class id {
    }

    public static final class layout {
    }

    public static final class string {
    }
}
