package com.aliyun.alink.sdk.jsbridge.methodexport;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a public plugin method that JS may call. Its JS arguments come first and a BoneCallback
 * last.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface MethodExported {

    /**
     * The name JS calls the method by; empty means the Java name. The Java name works either way.
     */
    String name() default "";
}
