// Stand-in for Google Play Licensing (LVL): the AES obfuscator of the stored policy. It only holds
// what it was built with, since the stand-in policy stores nothing.
package licensing;

public class AESObfuscator {

    private final byte[] mSalt;
    private final String mApplicationId;
    private final String mDeviceId;

    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
        mSalt = salt;
        mApplicationId = applicationId;
        mDeviceId = deviceId;
    }
}
