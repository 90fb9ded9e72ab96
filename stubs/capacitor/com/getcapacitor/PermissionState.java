/*
 * Stand-in for Capacitor's PermissionState (Capacitor's Android library can't be had here).
 */
package com.getcapacitor;

public enum PermissionState {
  GRANTED,
  DENIED,
  PROMPT
}
