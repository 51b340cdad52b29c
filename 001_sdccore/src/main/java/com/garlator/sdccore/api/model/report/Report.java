/*
 * Mutable holder for one report's figures and heading data: identity and address strings, a date
 * range, three string-keyed maps of BigDecimal amounts and three single BigDecimal values. The
 * class computes nothing. Every field is set through the full constructor or a setter and read
 * back unchanged.
 */
package com.garlator.sdccore.api.model.report;

import java.math.BigDecimal;
import java.util.Map;

public class Report {
    private String pib;
    /**
     * Boxed, so it may be null; nothing here checks its range or relates it to the text fields.
     */
    private Integer numOfCharacters;
    private String serverName;
    /**
     * Both ends of the date range are plain strings with no parsing or order check, so a dateFrom
     * later than dateTo is stored as given.
     */
    private String dateFrom;
    private String dateTo;
    private String companyName;
    private String cityName;
    private String address;
    private String reportHeader;
    /**
     * Each of the three maps pairs a string key with an amount; the class never checks whether
     * their values add up to total.
     */
    private Map<String, BigDecimal> reportPayment;
    private Map<String, BigDecimal> basic;
    private Map<String, BigDecimal> pdv;
    /**
     * Not derived from the maps or from avans and predracun; whatever value is passed in is kept.
     */
    private BigDecimal total;
    private BigDecimal avans;
    private BigDecimal predracun;

    /**
     * Leaves every field null, including the maps, so readers must handle null before iterating.
     */
    public Report() {
    }

    /**
     * The map arguments are kept by reference, so later changes a caller makes to those maps show
     * through getReportPayment, getBasic and getPdv.
     */
    public Report(String pib, Integer numOfCharacters, String serverName, String dateFrom, String dateTo, String companyName, String cityName, String address, String reportHeader, Map<String, BigDecimal> reportPayment, Map<String, BigDecimal> basic, Map<String, BigDecimal> pdv, BigDecimal total, BigDecimal avans, BigDecimal predracun) {
        this.pib = pib;
        this.numOfCharacters = numOfCharacters;
        this.serverName = serverName;
        this.dateFrom = dateFrom;
        this.dateTo = dateTo;
        this.companyName = companyName;
        this.cityName = cityName;
        this.address = address;
        this.reportHeader = reportHeader;
        this.reportPayment = reportPayment;
        this.basic = basic;
        this.pdv = pdv;
        this.total = total;
        this.avans = avans;
        this.predracun = predracun;
    }

    public String getPib() {
        return pib;
    }

    public void setPib(String pib) {
        this.pib = pib;
    }

    public Integer getNumOfCharacters() {
        return numOfCharacters;
    }

    public void setNumOfCharacters(Integer numOfCharacters) {
        this.numOfCharacters = numOfCharacters;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getDateFrom() {
        return dateFrom;
    }

    public void setDateFrom(String dateFrom) {
        this.dateFrom = dateFrom;
    }

    public String getDateTo() {
        return dateTo;
    }

    public void setDateTo(String dateTo) {
        this.dateTo = dateTo;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getCityName() {
        return cityName;
    }

    public void setCityName(String cityName) {
        this.cityName = cityName;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getReportHeader() {
        return reportHeader;
    }

    public void setReportHeader(String reportHeader) {
        this.reportHeader = reportHeader;
    }

    /**
     * Returns the stored map itself, so changes made through it alter this report's data.
     */
    public Map<String, BigDecimal> getReportPayment() {
        return reportPayment;
    }

    public void setReportPayment(Map<String, BigDecimal> reportPayment) {
        this.reportPayment = reportPayment;
    }

    public Map<String, BigDecimal> getBasic() {
        return basic;
    }

    public void setBasic(Map<String, BigDecimal> basic) {
        this.basic = basic;
    }

    public Map<String, BigDecimal> getPdv() {
        return pdv;
    }

    public void setPdv(Map<String, BigDecimal> pdv) {
        this.pdv = pdv;
    }

    public BigDecimal getTotal() {
        return total;
    }

    public void setTotal(BigDecimal total) {
        this.total = total;
    }

    public BigDecimal getAvans() {
        return avans;
    }

    public void setAvans(BigDecimal avans) {
        this.avans = avans;
    }

    public BigDecimal getPredracun() {
        return predracun;
    }

    public void setPredracun(BigDecimal predracun) {
        this.predracun = predracun;
    }
}
