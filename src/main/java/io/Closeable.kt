/*
 * Reuses java.io.Closeable under the io package name.
 */
package io

typealias Closeable = java.io.Closeable
