package cn.telvotec.defines;

/** What the eID application's FCI tells: standard version, PIN protection (APA), developer, versions, key algorithm. */
public class AppInfo {
    public AppStandardVer version;
    public ApaInfo apa;
    public String developer, cosVer, appletVer;
    public AsymAlgTag asymAlg;

    public AppInfo() {
        reset();
    }

    /** Leaves a version that is not 2.0 and APA "00", never null. */
    public void reset() {
        version = new AppStandardVer("0000");
        apa = new ApaInfo("00");
        developer = cosVer = appletVer = null;
        asymAlg = null;
    }
}
