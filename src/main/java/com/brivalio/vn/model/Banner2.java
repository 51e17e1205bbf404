/*
 * A RequestParam built from a key and a value, with nothing added.
 */
package com.brivalio.vn.model;

import com.brivalio.vn.service.RequestParam;

public class Banner2 extends RequestParam {

    public Banner2(String key, String value) {
        super(key, value);
    }
}
