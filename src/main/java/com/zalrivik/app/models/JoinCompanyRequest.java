/*
 * Request body carrying the company code used to join.
 */
package com.zalrivik.app.models;

public class JoinCompanyRequest {
    public String code;

    public JoinCompanyRequest(String code) {
        this.code = code;
    }
}
