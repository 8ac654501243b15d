/*
 * Lets a Loader open the cache write file only when a response is handled.
 */
package com.obnomex.p4p.datasource;

import java.io.IOException;
import java.io.OutputStream;

interface OutputStreamProvider {
    OutputStream openStream() throws IOException;
}
