/*
 * Pairs an employee id with a role string to form a role change body.
 */
package com.zalrivik.app.models;

public class UpdateRoleBody {
    public int    employee_id;
    public String role;

    public UpdateRoleBody(int employeeId, String role) {
        this.employee_id = employeeId;
        this.role        = role;
    }
}
