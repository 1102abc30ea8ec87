package app.download;

import com.telsara.app.providers.DirectMovieBoxProvider;
import com.telsara.app.providers.app;

/**
 * ServiceFactory's cases 1 to 5, moved aside: they return lazies of DirectMovieBoxProvider
 * (initFirstLazy to initFourthLazy, which no file declares) and the providers' shared cache of
 * providers/app.kt (whose interceptor x9.a_2 no file declares). No caller builds these types, so
 * this file stays out of the build.
 */
final class ServiceFactoryLibraryParts {
    private ServiceFactoryLibraryParts() {
    }

    static Object invoke(int type) {
        switch (type) {
            case 1:
                return DirectMovieBoxProvider.initFourthLazy();
            case 2:
                return DirectMovieBoxProvider.initSecondLazy();
            case 3:
                return DirectMovieBoxProvider.initThirdLazy();
            case 4:
                return DirectMovieBoxProvider.initFirstLazy();
            case 5:
                return app.getSharedCache();
            default:
                return null;
        }
    }
}
