// Stand-in for the app's ad controller factory (ads.AdControllerFactory): the default controller
// has no ad provider.
package ads;

public class AdControllerFactory {

    private static AdController sDefault;

    public static synchronized AdController getDefault() {
        if (sDefault == null) {
            sDefault = new AdController();
        }
        return sDefault;
    }
}
