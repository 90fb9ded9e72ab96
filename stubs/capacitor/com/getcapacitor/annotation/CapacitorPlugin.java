/*
 * Stand-in for Capacitor's annotation (Capacitor's Android library can't be had here): the plugin's
 * name, which the page calls it by, and the permissions it asks for by alias.
 */
package com.getcapacitor.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface CapacitorPlugin {
  String name();

  Permission[] permissions() default {};
}
