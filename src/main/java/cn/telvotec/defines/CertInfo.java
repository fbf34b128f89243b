package cn.telvotec.defines;

/** Fields of the card's signing certificate, as the SDK reads them. */
public class CertInfo {
    private String issuer, issuerSN, subject, sn, version, notBefore, notAfter, sigAlgName, sigAlgOID, sigAlgParams;

    public void setIssuer(String s) { issuer = s; }
    public void setIssuerSN(String s) { issuerSN = s; }
    public void setSubject(String s) { subject = s; }
    public void setSN(String s) { sn = s; }
    public void setVersion(String s) { version = s; }
    public void setNotBefore(String s) { notBefore = s; }
    public void setNotAfter(String s) { notAfter = s; }
    public void setSigAlgName(String s) { sigAlgName = s; }
    public void setSigAlgOID(String s) { sigAlgOID = s; }
    public void setSigAlgParams(String s) { sigAlgParams = s; }

    /** Issuer CN. */
    public String getIssuer() { return issuer; }
    /** Issuer serialNumber attribute (OID 2.5.4.5). */
    public String getIssuerSN() { return issuerSN; }
    /** Subject CN. */
    public String getSubject() { return subject; }
    /** Certificate serial number, lower-case hex. */
    public String getSN() { return sn; }
    public String getVersion() { return version; }
}
