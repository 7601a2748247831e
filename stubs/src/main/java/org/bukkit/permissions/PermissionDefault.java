// Stand-in of the server API (not the real one): a plain working replacement for tests and the host example.
package org.bukkit.permissions;

import java.util.Locale;

/** Who holds a permission that was not set for them: everyone, no one, operators, or non-operators. */
public enum PermissionDefault {
    TRUE, FALSE, OP, NOT_OP;

    /** As written in plugin.yml: true, false, op, not op; null when unknown. */
    public static PermissionDefault getByName(String name) {
        return switch (name.toLowerCase(Locale.ROOT).replaceAll("[ _]", "")) {
            case "true" -> TRUE;
            case "false" -> FALSE;
            case "op" -> OP;
            case "notop", "!op" -> NOT_OP;
            default -> null;
        };
    }
}
