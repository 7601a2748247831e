// Stand-in of the server API (not the real one): a plain working replacement for tests and the host example.
package org.bukkit.permissions;

/**
 * A registered permission with its description and default. Players read the default each time
 * they check it, so there is nothing to recalculate.
 */
public class Permission {
    public static final PermissionDefault DEFAULT_PERMISSION = PermissionDefault.OP;
    private final String name;
    private String description;
    private PermissionDefault defaultValue;

    public Permission(String name, String description, PermissionDefault defaultValue) {
        this.name = name;
        this.description = description == null ? "" : description;
        this.defaultValue = defaultValue == null ? DEFAULT_PERMISSION : defaultValue;
    }

    public String getName() { return name; }
    public void setDescription(String description) { this.description = description == null ? "" : description; }
    public PermissionDefault getDefault() { return defaultValue; }
    public void setDefault(PermissionDefault value) { this.defaultValue = value == null ? DEFAULT_PERMISSION : value; }
    public void recalculatePermissibles() { }
}
