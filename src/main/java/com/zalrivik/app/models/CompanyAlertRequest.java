/*
 * Alert position as boxed Double lat and lng, either of which may be null.
 */
package com.zalrivik.app.models;

public class CompanyAlertRequest {
    public Double lat;
    public Double lng;

    public CompanyAlertRequest(Double lat, Double lng) {
        this.lat = lat;
        this.lng = lng;
    }
}
