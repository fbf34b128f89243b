package cn.telvotec.defines;

/** Value of FCI tag 90: "00" protects the PIN with 3DES and SHA-1, "01" with SM4 and SM3. */
public class ApaInfo {
    private final String value;

    public ApaInfo(String hex) {
        value = hex;
    }

    public String getValue() {
        return value;
    }
}
