/*
 * Keeps one shared anonymous SupportTypeReference for Object, and typeToken() returns that same
 * instance.
 */
package app.types;

import support.SupportHolder;

public final class TypeTokens {

    private static final SupportHolder.SupportTypeReference<Object> typeToken = new SupportHolder.SupportTypeReference<Object>() {
    };

    public static final SupportHolder.SupportTypeReference<Object> typeToken() {
        return typeToken;
    }
}
