package f7

import okhttp3.Interceptor
import okhttp3.Response

/**
 * The two response interceptors (kinds 0 and 1) that TelsaraGlideModule puts on Glide's HTTP
 * client after ApiInterceptor(2). Nothing in the project holds what each changed in an image
 * response, so both hand the response on as the server sent it.
 */
class ResponseInterceptor(@JvmField val kind: Int) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response = chain.proceed(chain.request())
}
