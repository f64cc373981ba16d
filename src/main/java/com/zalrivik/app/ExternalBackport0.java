/*
 * Declares an empty package-private final class with no members.
 */
package com.zalrivik.app;

final class ExternalBackport0 {
}
