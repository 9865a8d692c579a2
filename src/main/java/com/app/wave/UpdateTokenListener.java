/*
 * Callback through which an implementer receives a new token string.
 */
package com.app.wave;

public interface UpdateTokenListener {

    void setToken(String newToken);
}
