// Stand-in for Google Play Licensing (LVL, com.google.android.vending.licensing, imported here as
// licensing.*): the callback a licence check answers to.
package licensing;

public interface LicenseCheckerCallback {

    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}
