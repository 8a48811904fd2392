/*
 * Empty generic base class for the JSON parsers.
 */
package com.downloader;

public abstract class JsonParser<T> {
}
