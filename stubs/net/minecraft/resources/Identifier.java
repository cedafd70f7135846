// Stand-in for Minecraft's Identifier: a namespaced id, "namespace:path".
package net.minecraft.resources;

import java.util.regex.Pattern;

public record Identifier(String namespace, String path) {
    private static final Pattern NAMESPACE = Pattern.compile("[a-z0-9_.-]+");
    private static final Pattern PATH = Pattern.compile("[a-z0-9_./-]+");

    public Identifier {
        if (!isValid(namespace, path)) {
            throw new IllegalArgumentException("Invalid identifier: " + namespace + ":" + path);
        }
    }

    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        return new Identifier(namespace, path);
    }

    // "ns:path", or "path" in the minecraft namespace; null when not a valid id.
    public static Identifier tryParse(String id) {
        int colon = id.indexOf(':');
        // A leading colon gives an empty namespace, so ":stone" parses to null here, where the
        // game reads it as minecraft:stone.
        String namespace = colon < 0 ? "minecraft" : id.substring(0, colon);
        String path = id.substring(colon + 1);
        return isValid(namespace, path) ? new Identifier(namespace, path) : null;
    }

    private static boolean isValid(String namespace, String path) {
        return NAMESPACE.matcher(namespace).matches() && PATH.matcher(path).matches();
    }

    public String getPath() {
        return path;
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
