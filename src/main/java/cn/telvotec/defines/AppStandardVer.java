package cn.telvotec.defines;

/** Value of FCI tag 92 as 4 hex characters, e.g. "0200" for version 2.0. */
public class AppStandardVer {
    private final String value;

    public AppStandardVer(String hex) {
        value = hex;
    }

    public boolean isVer2_0() {
        return "0200".equals(value);
    }

    @Override
    public String toString() {
        return value;
    }
}
