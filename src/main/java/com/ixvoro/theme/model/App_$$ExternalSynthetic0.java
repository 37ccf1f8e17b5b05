/*
 * Declares an empty public class with no fields, methods or behavior.
 */
package com.ixvoro.theme.model;

public class App_$$ExternalSynthetic0 {
}
