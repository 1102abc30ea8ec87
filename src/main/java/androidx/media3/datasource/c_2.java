/*
 * Supplies the result of DataSourceBitmapLoader.b each time get is called.
 */
package androidx.media3.datasource;

import functional.ValueSupplier;

public final class c_2 implements ValueSupplier {
    @Override
    public final Object get() {
        return DataSourceBitmapLoader.b();
    }
}
