/*
 * Fixed after construction; callers must check getResId() for null before using it as a resource
 * id.
 */
package dev.android.create_and_assign.models;

/**
 * One cell of the procedure type grid: its title and icon (either may be null).
 */
public class Ability {
    private String name;
    private Integer resId;

    public Ability(String name, Integer resId) {
        this.name = name;
        this.resId = resId;
    }

    public String getName() {
        return name;
    }

    public Integer getResId() {
        return resId;
    }
}
