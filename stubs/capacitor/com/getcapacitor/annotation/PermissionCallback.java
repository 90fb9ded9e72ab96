/*
 * Stand-in for Capacitor's annotation (Capacitor's Android library can't be had here): marks the
 * method that a permission request calls back with its PluginCall.
 */
package com.getcapacitor.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface PermissionCallback {}
