/*
 * Has no setters and no constructor, so values arrive only by reflective filling. Any getter
 * returns null when the source JSON lacks that key.
 */
package com.garlator.sdccore.api.model;

import java.util.List;
import java.util.Map;

/**
 * TaxCore environment configuration, filled by Gson and served as JSON by
 * v3/environment-parameters. The getters make even an empty instance serialize as an object.
 */
public class TaxCoreConfiguration {
    private String organizationName;
    private String serverTimeZone;
    private String street;
    private String city;
    private String country;
    /**
     * A string-to-string map taken exactly as given in the JSON; nothing here checks its keys.
     */
    private Map<String, String> endpoints;
    private String environmentName;
    private String logo;
    private String ntpServer;
    private List<String> supportedLanguages;

    public String getOrganizationName() {
        return organizationName;
    }

    public String getServerTimeZone() {
        return serverTimeZone;
    }

    public String getStreet() {
        return street;
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public Map<String, String> getEndpoints() {
        return endpoints;
    }

    public String getEnvironmentName() {
        return environmentName;
    }

    public String getLogo() {
        return logo;
    }

    public String getNtpServer() {
        return ntpServer;
    }

    public List<String> getSupportedLanguages() {
        return supportedLanguages;
    }
}
