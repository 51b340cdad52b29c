/*
 * Holds an API token with its expiry both as the raw string and as a parsed ZonedDateTime. The two
 * setters fill these independently.
 */
package com.garlator.sdccore.api.model;

import java.time.ZoneId;
import java.time.ZonedDateTime;

public class TaxCoreApiToken {
    private String token;
    private String expiresAt;
    private ZonedDateTime expiresAtDate;

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getExpiresAt() {
        return expiresAt;
    }

    public void setExpiresAt(String expiresAt) {
        this.expiresAt = expiresAt;
    }

    public ZonedDateTime getExpiresAtDate() {
        return expiresAtDate;
    }

    public void setExpiresAtDate(ZonedDateTime expiresAtDate) {
        this.expiresAtDate = expiresAtDate;
    }

    /**
     * Treated as expired when either expiry form is missing or the current UTC time is after
     * expiresAtDate. The string is only checked for null and never parsed, so a token counts as
     * valid only when both forms are set.
     */
    public boolean isExpired() {
        return expiresAt == null || expiresAtDate == null || ZonedDateTime.now(ZoneId.of("UTC")).isAfter(expiresAtDate);
    }

    /**
     * Prints the token value itself along with both expiry forms.
     */
    @Override
    public String toString() {
        return "TaxCoreApiToken{" +
                "token='" + token + '\'' +
                ", expiresAtString='" + expiresAt + '\'' +
                ", expiresAt=" + expiresAtDate +
                '}';
    }
}
