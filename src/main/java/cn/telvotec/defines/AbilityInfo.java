package cn.telvotec.defines;

import java.util.Arrays;

/** The card's ability file (0x4000): algorithm flags, issuer, carrier id (also the SM2 user id) and versions. */
public class AbilityInfo {
    public int symmetricItems;
    public int asymmetricItems;
    public int hashItems;
    public final byte[] issuerOrg = new byte[2];
    public final byte[] idCarrier = new byte[8];
    public short shDllVer, shCosVer, shChipVer, shJavaVer, shOfflineFlag, shFileSystemVer, shUserAsymAlgType, shState;

    public void reset() {
        symmetricItems = asymmetricItems = hashItems = 0;
        Arrays.fill(issuerOrg, (byte) 0);
        Arrays.fill(idCarrier, (byte) 0);
        shDllVer = shCosVer = shChipVer = shJavaVer = shOfflineFlag = shFileSystemVer = shUserAsymAlgType = shState = 0;
    }
}
