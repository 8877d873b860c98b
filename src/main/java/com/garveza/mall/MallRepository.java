/*
 * Defines a data source that returns a JSON snapshot and runs named JSON actions.
 */
package com.garveza.mall;

import org.json.JSONObject;

public interface MallRepository {
    JSONObject snapshot();

    JSONObject execute(String action, JSONObject request);
}
