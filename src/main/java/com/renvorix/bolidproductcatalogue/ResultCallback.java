/*
 * Callback that receives a single Product as its result.
 */
package com.renvorix.bolidproductcatalogue;

public interface ResultCallback {
    void onResult(Product item);
}
