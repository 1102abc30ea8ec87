/*
 * Builds one of many objects on demand, chosen by the integer fixed at construction: OkHttp
 * clients, Retrofit service proxies, reflected SQLiteDatabase methods, underscore-joined strings,
 * or side-effect calls that return Unit. Implementing Function0 lets an instance be handed to a
 * lazy holder, as ServiceLocator does with type 0. Nothing is cached here, so every invoke repeats
 * the work and creates new clients, and for type 26 a new Cache object over the same folder. The
 * reflection branches catch every Throwable and return null, so their callers must check for null.
 */
package app.download;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteTransactionListener;
import android.os.CancellationSignal;

import com.telsara.app.MyApplication;
import com.telsara.app.api.ApiService;
import com.telsara.app.api.SecurityInterceptor;
import com.telsara.app.api.UpdateApiService;
import com.telsara.app.api.liveApiService;
import com.telsara.app.providers.ProviderFactory;
import com.telsara.app.network.DecryptionInterceptor;
import com.telsara.app.ui.home.HomeFragment;
import com.telsara.app.util.AnalyticsHelper;

import app.downloads.ui.DownloadListAdapter;
import app.live.ApiInterceptor;
import app.live.CacheHolders;

import app.channels.ConfigManager;
import app.channels.NetworkHelper;
import app.channels.PublicIpProvider;

import androidx.room.InvalidationTracker;
import app.sqlite.SQLiteReflection;

import kotlin.Lazy;
import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

import okhttp3.Cache;
import okhttp3.ConnectionPool;
import okhttp3.OkHttpClient;

import java.io.File;
import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The result type depends on type, so each caller casts the returned Object to what its own type
 * produces.
 */
public final class ServiceFactory implements Function0<Object> {
    /**
     * Selects the switch branch in invoke; it is final, so an instance builds the same kind of
     * object on every call.
     */
    public final int type;

    public ServiceFactory(int type) {
        this.type = type;
    }

    @Override
    public final Object invoke() {
        Object obj = null;
        // Any value without its own case below goes to the default branch and gets an
        // UpdateApiService.
        switch (type) {
            case 0:
                OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder();
                TimeUnit unit = TimeUnit.SECONDS;
                okHttpClientBuilder.connectTimeout(30L, unit);
                // A read timeout of 0 means OkHttp waits without limit, so reads on this client
                // never time out, while connects still fail after 30 seconds.
                okHttpClientBuilder.readTimeout(0L, unit);
                SecurityInterceptor requestInterceptor = new SecurityInterceptor();
                okHttpClientBuilder.addInterceptor(requestInterceptor);
                // At most 4 idle connections, kept for OkHttp's default 5 minutes.
                okHttpClientBuilder.connectionPool(new ConnectionPool(4, 5L, TimeUnit.MINUTES));
                OkHttpClient httpClient = okHttpClientBuilder.build();
                return httpClient;
            // Cases 1 to 5 stand in ServiceFactoryLibraryParts.java, out of the build.
            case 6:
                int zero = HomeFragment.DEFAULT_TAB;
                return ProviderFactory.INSTANCE.getProvider();
            case 7:
                DownloadListAdapter.Companion downloadsAdapter_Companion = DownloadListAdapter.Companion;
                return Unit.INSTANCE;

            case 8:
                try {
                    // getThreadSession is not public, so it is found by reflection and made
                    // accessible; any Throwable, such as NoSuchMethodException, makes this branch
                    // return null instead of failing.
                    Method threadSession = SQLiteDatabase.class.getDeclaredMethod("getThreadSession", new Class[0]);
                    threadSession.setAccessible(true);
                    return threadSession;
                } catch (Throwable unused) {
                    return null;
                }
            case 9:
                try {
                    // Takes the Method held by SQLiteReflection.threadSessionMethod and looks up,
                    // on its return type, the beginTransaction overload taking int,
                    // SQLiteTransactionListener, int and CancellationSignal; obj stays null if
                    // either step gives null, and any thrown error also returns null.
                    Method methodInvoke = (Method) ((Lazy) SQLiteReflection.threadSessionMethod).getValue();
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
                // Cases 10 to 18 each call one AnalyticsHelper initializer and return whatever it
                // builds.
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
                // Joins the two words with "_", no prefix or suffix and limit -1 (no limit),
                // giving banner_config; the same call gives banner_code, banner_adsurl and
                // banner_enabled below.
                return CollectionsKt.joinToString(ArraysKt.asList(new String[]{"banner", "config"}), "_", "", "", -1, "...", null);
            case 20:
                return CollectionsKt.joinToString(ArraysKt.asList(new String[]{"banner", "code"}), "_", "", "", -1, "...", null);
            case 21:
                return CollectionsKt.joinToString(ArraysKt.asList(new String[]{"banner", "adsurl"}), "_", "", "", -1, "...", null);
            case 22:
                return CollectionsKt.joinToString(ArraysKt.asList(new String[]{"banner", "enabled"}), "_", "", "", -1, "...", null);
            case 23:
                PublicIpProvider pub = PublicIpProvider.INSTANCE;
                // Starts the public IP lookup only for its side effect; the caller gets Unit, not
                // an address.
                pub.fetchPublicIp();
                return Unit.INSTANCE;
            case 24:
                // Branch chosen by the InvalidationTracker constructor; it does nothing.
                return Unit.INSTANCE;
            case 25:
                return true;
            case 26:
                DecryptionInterceptor reponseinter = new DecryptionInterceptor();
                ApiInterceptor string = new ApiInterceptor(1);
                MyApplication ins = MyApplication.Companion.getInstance();
                File cacheDir = ins.getCacheDir();
                File cacheDirs = new File(cacheDir, "live_api_cache");
                if (!cacheDirs.exists()) {
                    cacheDirs.mkdirs();
                }
                // 10 MiB: the size okhttp3.Cache requires is not given here.
                Cache cache_okhttp = new Cache(cacheDirs, 10L * 1024 * 1024);
                ApiInterceptor string2 = new ApiInterceptor(2);
                ApiInterceptor string3 = new ApiInterceptor(3);
                // Application interceptors see requests in the order added
                // (CacheHolders.emptyValue, ApiInterceptor 1 and 2, DecryptionInterceptor,
                // SecurityInterceptor), and responses pass back through them in reverse order.
                OkHttpClient.Builder okfirst = new OkHttpClient.Builder();
                okfirst.cache(cache_okhttp);
                // Host names are resolved by NetworkHelper.INSTANCE instead of the system
                // resolver.
                okfirst.dns(NetworkHelper.INSTANCE);
                okfirst.addInterceptor(CacheHolders.emptyValue);
                okfirst.addInterceptor(string);
                okfirst.addInterceptor(string2);
                okfirst.addInterceptor(reponseinter);
                okfirst.addInterceptor(new SecurityInterceptor());
                // As a network interceptor, ApiInterceptor 3 runs after the HTTP cache, so it is
                // skipped for responses served from cache and sees each redirect or retry
                // separately.
                okfirst.addNetworkInterceptor(string3);
                TimeUnit unit1 = TimeUnit.SECONDS;
                okfirst.connectTimeout(30L, unit1);
                okfirst.readTimeout(30L, unit1);
                OkHttpClient httpClients = okfirst.build();

                // Each invoke creates a new Retrofit proxy over the client built just above;
                // nothing is shared between calls.
                return (liveApiService) new Retrofit.Builder()
                        .baseUrl("https://api.media-service.example/api/v1/")
                        .client(httpClients)
                        .addConverterFactory(GsonConverterFactory.create())
                        .build()
                        .create(liveApiService.class);
            // Same chain as type 26 but without the disk cache or a network interceptor, using
            // ApiInterceptor 4 and serving ApiService.
            case 27:
                DecryptionInterceptor reponseinters = new DecryptionInterceptor();
                ApiInterceptor stings = new ApiInterceptor(4);
                OkHttpClient.Builder okfirsts = new OkHttpClient.Builder();
                okfirsts.dns(NetworkHelper.INSTANCE);
                okfirsts.addInterceptor(CacheHolders.emptyValue);
                okfirsts.addInterceptor(stings);
                okfirsts.addInterceptor(reponseinters);
                okfirsts.addInterceptor(new SecurityInterceptor());
                TimeUnit units = TimeUnit.SECONDS;
                okfirsts.connectTimeout(30L, units);
                okfirsts.readTimeout(30L, units);
                OkHttpClient httpClientss = okfirsts.build();
                return (ApiService) new Retrofit.Builder()
                        .baseUrl("https://api.media-service.example/api/v1/")
                        .client(httpClientss)
                        .addConverterFactory(GsonConverterFactory.create())
                        .build()
                        .create(ApiService.class);
            // Lighter client: only ApiInterceptor 5 and DecryptionInterceptor, with the system
            // resolver and no SecurityInterceptor.
            default:
                DecryptionInterceptor reponseinterss = new DecryptionInterceptor();
                ApiInterceptor stingss = new ApiInterceptor(5);
                OkHttpClient.Builder okfirstss = new OkHttpClient.Builder();
                okfirstss.addInterceptor(stingss);
                okfirstss.addInterceptor(reponseinterss);
                TimeUnit unitss = TimeUnit.SECONDS;
                okfirstss.connectTimeout(30L, unitss);
                okfirstss.readTimeout(30L, unitss);
                OkHttpClient httpClientsss = okfirstss.build();

                // Falls back to a placeholder base URL when no update URL is configured
                String liveApiUrl = ConfigManager.INSTANCE.getLiveApiUrl(MyApplication.Companion.getInstance());
                // The URL is read from ConfigManager on every invoke; Retrofit rejects a base URL
                // whose path does not end in "/", so a configured value must end with one.
                Retrofit retrofits = new Retrofit.Builder()
                        .baseUrl(StringsKt.isBlank(liveApiUrl) ? "http://localhost/" : liveApiUrl)
                        .client(httpClientsss)
                        .addConverterFactory(GsonConverterFactory.create())
                        .build();
                return retrofits.create(UpdateApiService.class);
        }
    }

    /**
     * Ignores the tracker and fixes type at 24, so invoke only returns Unit.
     */
    public ServiceFactory(InvalidationTracker maintenance) {
        this.type = 24;
    }
}
