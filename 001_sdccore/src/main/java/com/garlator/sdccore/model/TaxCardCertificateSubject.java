/*
 * Holds the subject name fields copied from the card certificate, each stored as given. Getters
 * exist for serialNumber, ou, o, street and l; cn, st and c can be set but not read back through
 * this class.
 */
package com.garlator.sdccore.model;

/**
 * Subject fields of the card certificate; a field is null when its RDN is absent. serialNumber is
 * the card UID.
 */
public class TaxCardCertificateSubject {
    private String cn;
    /**
     * Null until setSerialNumber is called, so a caller that needs the card UID must handle null.
     */
    private String serialNumber;
    private String ou;
    private String o;
    private String street;
    private String l;
    private String st;
    private String c;

    public void setCn(String cn) {
        this.cn = cn;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getOu() {
        return ou;
    }

    public void setOu(String ou) {
        this.ou = ou;
    }

    public String getO() {
        return o;
    }

    public void setO(String o) {
        this.o = o;
    }

    public String getStreet() {
        return street;
    }

    public void setStreet(String street) {
        this.street = street;
    }

    public String getL() {
        return l;
    }

    public void setL(String l) {
        this.l = l;
    }

    public void setSt(String st) {
        this.st = st;
    }

    public void setC(String c) {
        this.c = c;
    }
}
