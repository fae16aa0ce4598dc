/*
 * Declares an empty interface with no methods for types to implement.
 */
package com.valvivia.orcas.sdk.bi.ad;

public interface campaign {
}
