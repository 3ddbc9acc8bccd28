/* Stand-in for the platform SDK's @SdkModule annotation: names and describes a module. */
package kd.sdk.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface SdkModule {
    String name();

    String desc() default "";
}
