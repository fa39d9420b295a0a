/*
 * Declares a final class with no fields, constructors or methods.
 */
package com.zenletor.hack;

public final class MasterFragmentKt {
}
