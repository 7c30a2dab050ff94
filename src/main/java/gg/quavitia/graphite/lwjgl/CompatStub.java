package gg.quavitia.graphite.lwjgl;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a private static mixin method that serves callers written against an older name.
 * {@link CompatStubPlugin} makes it public once the mixin is applied.
 */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.METHOD)
public @interface CompatStub {
}
