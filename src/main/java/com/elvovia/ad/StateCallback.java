/*
 * A task that is handed the state object of the thread running it.
 */
package com.elvovia.ad;

interface StateCallback<S> {
    void call(S s);
}
