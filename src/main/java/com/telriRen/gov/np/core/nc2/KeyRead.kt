package com.telriRen.gov.np.core.nc2

/**
 * Three-way key-read result: a value, [NotFound] when the key is absent,
 * or [Error] when reading it failed.
 */
sealed class KeyRead<out T> {
    class Value<T>(val value: T) : KeyRead<T>()
    /**
     * Keeps an absent key apart from a failed read, so callers can handle each case differently.
     */
    object NotFound : KeyRead<Nothing>()
    class Error(val cause: Throwable) : KeyRead<Nothing>()
}
