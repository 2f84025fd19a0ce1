package dorriria.options;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The order in which an options class's options are printed. Entries are option names (the
 * dash-case name or the field name); the empty entry "" stands for every option not listed, in
 * declaration order.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface DisplayOrder {
    String[] value();
}
