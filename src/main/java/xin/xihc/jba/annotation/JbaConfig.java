/*
 * Runtime-visible type annotation that also acts as a Spring component marker, carrying a debugger
 * flag and a DealMode.
 */
package xin.xihc.jba.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.stereotype.Component;

@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
@Component
public @interface JbaConfig {
    enum DealMode {NONE,CREATE,UPDATE,ALL}

    /**
     * Defaults to true, so the flag is on unless a class sets it off.
     */
    boolean debugger() default true;
    // 处理模式
    DealMode mode() default DealMode.ALL;
}
