/*
 * Request body carrying one employee's numeric id.
 */
package com.zalrivik.app.models;

public class EmployeeIdBody {
    public int employee_id;

    public EmployeeIdBody(int employee_id) {
        this.employee_id = employee_id;
    }
}
