/*
 * Stand-in for Capacitor's annotation (Capacitor's Android library can't be had here): an alias for
 * one or more Android permissions.
 */
package com.getcapacitor.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Permission {
  String alias();

  String[] strings();
}
