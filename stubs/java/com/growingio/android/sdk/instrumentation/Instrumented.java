/*
 * Stand-in for the GrowingIO analytics SDK's marker of instrumented click handlers,
 * which no registry here serves. It marks and does nothing.
 */
package com.growingio.android.sdk.instrumentation;

public @interface Instrumented {
}
