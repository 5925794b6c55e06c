/*
 * Answers the callback's query with MainActivityBase.isFeatureEnabled().
 */
package app.main;

public final class DialogHostCallback implements j0.b_2.b_3 {
    @Override
    public final boolean a() {
        return MainActivityBase.isFeatureEnabled();
    }
}
