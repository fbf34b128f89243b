package cn.telvotec.defines;

/** Value of FCI tag 96, the application's asymmetric algorithm, as 2 hex characters. */
public class AsymAlgTag {
    private final String value;

    public AsymAlgTag(String hex) {
        value = hex;
    }

    public String getValue() {
        return value;
    }
}
