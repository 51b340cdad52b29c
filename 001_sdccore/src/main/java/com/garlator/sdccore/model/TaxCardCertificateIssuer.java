package com.garlator.sdccore.model;

/**
 * Issuer fields of the card certificate; a field is null when its RDN is absent.
 */
public class TaxCardCertificateIssuer {
    private String cn;
    private String o;
    private String c;

    public void setCn(String cn) {
        this.cn = cn;
    }

    public void setO(String o) {
        this.o = o;
    }

    public void setC(String c) {
        this.c = c;
    }
}
