package app.download;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteTransactionListener;
import android.os.CancellationSignal;

import com.telsara.app.MyApplication;
import com.telsara.app.api.ApiService;
import com.telsara.app.api.UpdateApiService;
import com.telsara.app.api.liveApiService;
import com.telsara.app.providers.DirectMovieBoxProvider;
import com.telsara.app.providers.ProviderFactory;
import com.telsara.app.providers.app;
import com.telsara.app.ui.downloads.DownloadsAdapter$Companion;
import com.telsara.app.ui.home.HomeFragment;
import com.telsara.app.util.AnalyticsHelper;

import app.downloads.ui.DownloadListAdapter;
import app.live.ApiInterceptor;
import app.live.CacheHolders;

import app.pool.ConnectionPoolConfig;

import app.functions.FunctionBlock;

import app.config.CategoryMenuState;
import app.channels.ConfigManager;
import app.channels.PublicIpProvider;

import app.converter.ConverterFactory;
import app.responses.ResponseInterceptor;
import app.requests.RequestInterceptor;
import app.text.StringUtils;
import app.http.HttpCache;
import app.http.HttpClient;
import app.http.HttpClientBuilder;
import app.sqlite.SQLiteReflection;
import app.lang.LazyValue;
import app.lang.UnitValue;
import app.collections.ArraysKt;
import app.collections.CollectionsKt;
import app.db.DbMaintenance;

import java.io.File;
import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds one value per type code each time invoke runs. Any type other than 0 to 27, negative ones
 * included, falls to the default branch.
 */
public final class ServiceFactory implements FunctionBlock {
    public final int type;

    public ServiceFactory(int type) {
        this.type = type;
    }

    @Override
    public final Object invoke() {
        Object obj = null;
        switch (type) {
            case 0:
                HttpClientBuilder okHttpClientBuilder = new HttpClientBuilder();
                TimeUnit unit = TimeUnit.SECONDS;
                okHttpClientBuilder.connectTimeout(30L);
                // This client uses a read timeout of 0, unlike the 30 used by every other client
                // built here.
                okHttpClientBuilder.readTimeout(0L);
                RequestInterceptor requestInterceptor = new RequestInterceptor();
                okHttpClientBuilder.interceptors.add(requestInterceptor);
                okHttpClientBuilder.pool = new ConnectionPoolConfig(4);
                HttpClient httpClient = new HttpClient(okHttpClientBuilder);
                return httpClient;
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
            case 6:
                int zero = HomeFragment.ZERO;
                return ProviderFactory.INSTANCE.getProvider();
            case 7:
                DownloadsAdapter$Companion downloadsAdapter_Companion = DownloadListAdapter.Companion;
                return UnitValue.INSTANCE;

            // Looks up a non-public SQLiteDatabase method. Any failure, such as the method being
            // absent or access being refused, yields null rather than an exception.
            case 8:
                try {
                    Method threadSession = SQLiteDatabase.class.getDeclaredMethod("getThreadSession", new Class[0]);
                    threadSession.setAccessible(true);
                    return threadSession;
                } catch (Throwable unused) {
                    return null;
                }
            // Depends on the method resolved lazily in SQLiteReflection. The result is null if
            // that method is null, its return type has no beginTransaction(int,
            // SQLiteTransactionListener, int, CancellationSignal), or any Throwable occurs.
            case 9:
                try {
                    Method methodInvoke = (Method) ((LazyValue) SQLiteReflection.threadSessionMethod).getValue();
                    if (methodInvoke != null) {
                        Class<?> cls = methodInvoke.getReturnType();
                        if (cls != null) {
                            obj = cls.getDeclaredMethod("beginTransaction", Integer.TYPE, SQLiteTransactionListener.class, Integer.TYPE, CancellationSignal.class
                            );
                        }
                    }
                    return obj;
                } catch (Throwable unused2) {
                    return null;
                }
            case 10:
                return AnalyticsHelper.initNinthLazy();
            case 11:
                return AnalyticsHelper.initEighthLazy();
            case 12:
                return AnalyticsHelper.initSeventhLazy();
            case 13:
                return AnalyticsHelper.initThirdLazy();
            case 14:
                return AnalyticsHelper.initFourthLazy();
            case 15:
                return AnalyticsHelper.initSixthLazy();
            case 16:
                return AnalyticsHelper.initSecondLazy();
            case 17:
                return AnalyticsHelper.initFirstLazy();
            case 18:
                return AnalyticsHelper.initFifthLazy();
            case 19:
                // Produces "banner_config". Cases 20 to 22 give "banner_code", "banner_adsurl" and
                // "banner_enabled" the same way.
                return CollectionsKt.joinToString((Iterable) ArraysKt.asList(new String[]{"banner", "config"}), "_", null, null, null, 62);
            case 20:
                return CollectionsKt.joinToString((Iterable) ArraysKt.asList(new String[]{"banner", "code"}), "_", null, null, null, 62);
            case 21:
                return CollectionsKt.joinToString((Iterable) ArraysKt.asList(new String[]{"banner", "adsurl"}), "_", null, null, null, 62);
            case 22:
                return CollectionsKt.joinToString((Iterable) ArraysKt.asList(new String[]{"banner", "enabled"}), "_", null, null, null, 62);
            case 23:
                // Runs the public IP fetch only for its side effect; the caller gets Unit back.
                PublicIpProvider pub = PublicIpProvider.instance;
                pub.fetchPublicIp();
                return UnitValue.INSTANCE;
            case 24:
                return UnitValue.INSTANCE;
            case 25:
                return true;
            case 26:
                ResponseInterceptor reponseinter = new ResponseInterceptor();
                ApiInterceptor string = new ApiInterceptor(1);
                MyApplication ins = MyApplication.Companion.getInstance();
                File cacheDir = ins.getCacheDir();
                // The HTTP cache lives in live_api_cache under the app cache directory, which is
                // created first if absent.
                File cacheDirs = new File(cacheDir, "live_api_cache");
                if (!cacheDirs.exists()) {
                    cacheDirs.mkdirs();
                }
                HttpCache cache_okhttp = new HttpCache(cacheDirs);
                ApiInterceptor string2 = new ApiInterceptor(2);
                ApiInterceptor string3 = new ApiInterceptor(3);
                HttpClientBuilder okfirst = new HttpClientBuilder();
                okfirst.cache = cache_okhttp;
                okfirst.configure(new CategoryMenuState());
                // Application interceptors are added in this order. string3 alone goes on the
                // network list.
                okfirst.interceptors.add(CacheHolders.emptyValue);
                okfirst.interceptors.add(string);
                okfirst.interceptors.add(string2);
                okfirst.interceptors.add(reponseinter);
                okfirst.interceptors.add(new ConverterFactory(2));
                okfirst.networkInterceptors.add(string3);
                TimeUnit unit1 = TimeUnit.SECONDS;
                okfirst.connectTimeout(30L);
                okfirst.readTimeout(30L);
                HttpClient httpClients = new HttpClient(okfirst);

                return (liveApiService) new Retrofit.Builder()
                        .baseUrl("https://api.media-service.example/api/v1/")
                        .client(httpClients)
                        .addConverterFactory(GsonConverterFactory.create())
                        .build()
                        .create(liveApiService.class);
            // Same setup as case 26 but without a disk cache or network interceptor, using
            // ApiInterceptor(4), and it yields ApiService.
            case 27:
                ResponseInterceptor reponseinters = new ResponseInterceptor();
                ApiInterceptor stings = new ApiInterceptor(4);
                HttpClientBuilder okfirsts = new HttpClientBuilder();
                okfirsts.configure(new CategoryMenuState());
                okfirsts.interceptors.add(CacheHolders.emptyValue);
                okfirsts.interceptors.add(stings);
                okfirsts.interceptors.add(reponseinters);
                okfirsts.interceptors.add(new ConverterFactory(2));
                TimeUnit units = TimeUnit.SECONDS;
                okfirsts.connectTimeout(30L);
                okfirsts.readTimeout(30L);
                HttpClient httpClientss = new HttpClient(okfirsts);
                return (ApiService) new Retrofit.Builder()
                        .baseUrl("https://api.media-service.example/api/v1/")
                        .client(httpClientss)
                        .addConverterFactory(GsonConverterFactory.create())
                        .build()
                        .create(ApiService.class);
            // Builds an UpdateApiService with no disk cache and no menu configuration.
            default:
                ResponseInterceptor reponseinterss = new ResponseInterceptor();
                ApiInterceptor stingss = new ApiInterceptor(5);
                HttpClientBuilder okfirstss = new HttpClientBuilder();
                okfirstss.interceptors.add(stingss);
                okfirstss.interceptors.add(reponseinterss);
                TimeUnit unitss = TimeUnit.SECONDS;
                okfirstss.connectTimeout(30L);
                okfirstss.readTimeout(30L);
                HttpClient httpClientsss = new HttpClient(okfirstss);

                // Falls back to a placeholder base URL when no update URL is configured
                String liveApiUrl = ConfigManager.getLiveApiUrl(MyApplication.Companion.getInstance());
                // Retrofit needs an absolute base URL ending in "/". The fallback meets that, and
                // a configured live API URL must meet it too.
                Retrofit retrofits = new Retrofit.Builder()
                        .baseUrl(StringUtils.isBlank(liveApiUrl) ? "http://localhost/" : liveApiUrl)
                        .client(httpClientsss)
                        .addConverterFactory(GsonConverterFactory.create())
                        .build();
                return retrofits.create(UpdateApiService.class);
        }
    }

    /**
     * The argument is ignored, and type is always 24, so invoke only returns UnitValue.INSTANCE.
     */
    public ServiceFactory(DbMaintenance maintenance) {
        this.type = 24;
    }
}
