/*
 * Mutable holder for an assignable user, whose selection flag starts false.
 */
package dev.android.create_and_assign.models;

/**
 * A user that a job card can be assigned to (GetModuleAssignableRoles), with its selection in the
 * list.
 */
public class Roles {
    private int roleId;
    private String username;
    private boolean selected = false;

    public int getRoleId() {
        return roleId;
    }

    public void setRoleId(int roleId) {
        this.roleId = roleId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public boolean getSelected() {
        return selected;
    }

    /**
     * Takes a boxed Boolean so that null clears the selection instead of failing on unboxing:
     * after setSelected(null), getSelected() returns false.
     */
    public void setSelected(Boolean selected) {
        this.selected = selected != null && selected;
    }
}
