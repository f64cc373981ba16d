/*
 * Request body carrying an admin's approve-or-reject decision for one numeric payment request id.
 */
package com.zalrivik.app.models;

public class AdminRespondPaymentBody {
    public int request_id;
    public boolean approve;

    public AdminRespondPaymentBody(int request_id, boolean approve) {
        this.request_id = request_id;
        this.approve    = approve;
    }
}
