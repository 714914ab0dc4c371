/*
 * Finds and records a working base host for the app. Candidate hosts come from the webUrl string
 * resource, Base64-decoded when it does not start with "http", or from the URL stored in MMKV.
 * They are parsed into a map from each original entry to scheme plus host and tried one at a time.
 * Each try POSTs an RSA-encrypted UUID to one verify endpoint, chosen by App.fromK. A JSON reply
 * with code 10000 sets the shared isVerify flag and passes the host to setCurrentHost, which
 * stores it. All this state lives in the companion and is shared by every caller; init resets it
 * before each run.
 */
package com.ic.kgptf181

import android.content.Context
import android.util.Base64
import com.blankj.utilcode.util.LogUtils
import com.blankj.utilcode.util.NetworkUtils
import com.ic.kgptf181.dns.SecureHttpClient
import com.ic.kgptf181.utils.MMKVUtils
import com.ic.kgptf181.utils.RSAUtils
import com.ic.kgptf181.utils.SecureKeyManager
import java.io.UnsupportedEncodingException
import java.lang.ref.WeakReference
import java.net.URL
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.Request
import org.json.JSONObject
import org.xutils.http.RequestParams
import org.xutils.x

class HostURLManager private constructor(
) {
    /**
     * Set only by init, to the application context; stays null until init gets past its network
     * check, and getOssUrl reads it through getContext.
     */
    private var contextRef: WeakReference<Context>? = null

    /**
     * Endpoint paths have no leading slash, so the base URL they are appended to must end in "/";
     * tryApiEndpoint later strips "/" plus the path to get the host back.
     */
    private val apiVerifyIc: String = "api/v/app/valid" // API端点IC
    private val apiVerifyKc: String = "api/grape/callback/common/app/valid" // API端点KC
    /**
     * Holds the class lock so concurrent callers fill hosts only once. Returns the first key of
     * the cached map, which is the original entry string and not the trimmed domain. mutableMapOf
     * keeps insertion order, so this is the first entry listed. When hosts is null or empty, it
     * parses the webUrl resource, caches the result in hosts and returns its first key, or null if
     * the resource yields no entries.
     */
    fun preHost(context: Context): String? {
        synchronized(HostURLManager::class.java) {

            // 尝试获取缓存的 hosts，如果没有则从字符串资源加载
            return hosts?.takeIf { it.isNotEmpty() }?.keys?.first() ?: run {
                val webUrl = context.getString(R.string.webUrl)
                // 解码
                val decodedUrl = decodeUrlIfNeeded(webUrl)
                hosts = parseAndTrimHosts(decodedUrl)
                hosts?.keys?.firstOrNull()
            }
        }
    }

    /**
     * 生成上送数据(加密后)
     * 使用RSA加密UUID字符串
     */
    internal fun generateUploadData(): String {
        // Each call makes a new random UUID. If the key check fails, the UUID is returned as plain
        // text. If encryption throws, the catch returns a second, different UUID, also
        // unencrypted.
        return try {
            // 生成随机UUID字符串
            val uuid = UUID.randomUUID().toString()

            // 获取混淆后的公钥并进行完整性校验
            val obfuscatedKey = getPublicKey()
            if (!validateKeyIntegrity(obfuscatedKey)) {
                LogUtils.w("HostURLManager", "公钥验证失败，使用原始UUID")
                return uuid
            }

            // RSA加密UUID
            RSAUtils.encrypt(obfuscatedKey, uuid)
        } catch (e: Exception) {
            LogUtils.e("HostURLManager", "RSA加密失败，使用原始UUID", e)
            // 如果加密失败，返回原始UUID
            UUID.randomUUID().toString()
        }
    }

    /**
     * 动态选择并执行单个API请求（带超时机制）
     * 根据App.fromK的值选择要执行的API，不执行另一个API
     * @param finalHostUrl 完整的主机URL
     * @param verifyData 验证数据
     * @param startTime 请求开始时间
     * @return Pair<Boolean, Boolean> fromK时first为请求结果、second固定为false；否则first固定为false、second为请求结果
     */
    internal suspend fun runSelectedRequest(finalHostUrl: String, verifyData: String, startTime: Long): Pair<Boolean, Boolean> = coroutineScope {
        // Only the endpoint chosen here is requested; the other one is never called in this run.
        val selectedApiEndpoint = if (App.fromK) {
            apiVerifyKc
        } else {
            apiVerifyIc
        }

        // 构建完整的验证URL
        val fullVerifyUrl = finalHostUrl + selectedApiEndpoint
        val apiType = if (App.fromK) "KC" else "IC"

        LogUtils.d("HostURLManager", "根据App.fromK(${App.fromK})选择API: $apiType")

        // 只创建选中的API请求，超时视为失败
        val apiRequest = async(Dispatchers.IO) {
            // A timeout gives null, which is mapped to false, so the Deferred always completes
            // with a Boolean rather than a timeout exception.
            withTimeoutOrNull(10000L) {
                tryApiEndpoint(fullVerifyUrl, verifyData, startTime, selectedApiEndpoint)
            } ?: false
        }

        try {
            LogUtils.d("HostURLManager", "开始执行${apiType} API请求（3秒超时）")
            val apiResult = apiRequest.await()
            LogUtils.d("HostURLManager", "${apiType} API请求完成，结果: $apiResult")

            // 根据选中的API返回相应结果
            if (App.fromK) {
                Pair(apiResult, false)
            } else {
                Pair(false, apiResult)
            }
        } catch (e: Exception) {
            LogUtils.e("HostURLManager", "${apiType} API请求执行失败", e)
            Pair(false, false)
        }
    }

    /**
     * 尝试单个API端点（带超时）
     */
    internal suspend fun tryApiEndpoint(apiUrl: String, verifyData: String, startTime: Long, apiEndpoint: String): Boolean {
        // Runs on the IO dispatcher, and every exception ends as false. On success it has two side
        // effects before returning true: it sets the global isVerify flag, and it calls
        // setCurrentHost. The wait time it passes is measured from the caller's startTime, so it
        // covers the whole selected request, not just this POST.
        return withContext(Dispatchers.IO) {
            var result = false
            val requestStartTime = System.currentTimeMillis()
            try {
                LogUtils.d("HostURLManager", "开始异步请求API: $apiUrl (${apiEndpoint})")

                // 创建请求参数并配置POST请求
                val params = RequestParams(apiUrl)
                // 设置POST数据
                params.bodyContent = verifyData
                params.connectTimeout = 5000 // 超时时间（毫秒）
                params.readTimeout = 5000 // 超时时间（毫秒）

                // 添加必要的请求头以禁用缓存
                params.addHeader("Cache-Control", "no-cache, no-store, must-revalidate")
                params.addHeader("Pragma", "no-cache")
                params.addHeader("Expires", "0")

                // 超时等待请求结果，超时返回null
                val responseBody: String? = withTimeoutOrNull(10000L) {
                    try {
                        x.http().postSync(params, String::class.java)
                    } catch (e: Exception) {
                        LogUtils.w("HostURLManager", "网络请求异常: $apiUrl (${apiEndpoint})", e)
                        null // 异常时返回null
                    }
                }

                val endTime = System.currentTimeMillis()
                // Success needs a non-null body whose JSON "code" is exactly 10000; see
                // checkServiceResult.
                if (responseBody != null && checkServiceResult(responseBody)) {
                    isVerify = true // 设置全局验证状态
                    setCurrentHost(endTime - startTime, apiUrl.removeSuffix("/$apiEndpoint"))
                    result = true
                    LogUtils.d("HostURLManager", "主机验证成功: $apiUrl (${apiEndpoint}), 响应时间: ${endTime - startTime}ms")
                } else {
                    LogUtils.w("HostURLManager", "主机验证失败: $apiUrl (${apiEndpoint}), 响应为空或无效")
                }
            } catch (e: Exception) {
                val errorTime = System.currentTimeMillis()
                LogUtils.w("HostURLManager", "API端点验证失败: $apiUrl (${apiEndpoint}), 耗时: ${errorTime - requestStartTime}ms", e)
            }
            result
        }
    }

    companion object {
        /**
         * The verified entry that getCurrentHost returns. Null until setCurrentHost picks a host,
         * and set back to null by init.
         */
        private var currentHost: String? = null
        /**
         * The smallest wait time accepted by setCurrentHost since the last init reset; null means
         * none has been accepted yet.
         */
        private var currentWaitTime: Long? = null
        /**
         * Maps each original entry to its scheme-plus-host form. Every parse replaces the whole
         * map. preHost and setCurrentHost read it.
         */
        internal var hosts: MutableMap<String, String>? = null
        /**
         * Searched by setCurrentHost only when no key in hosts matches; skipped while null.
         */
        private var ossHosts: MutableMap<String, String>? = null // OSS域名列表
        /**
         * Set true by tryApiEndpoint on success and reset by init. While it is true,
         * performOriginalVerificationAsync returns at once.
         */
        internal var isVerify=false

        private const val dummyKey1 = "FAKE_KEY_SEGMENT_FOR_OBFUSCATION_PURPOSE_ONLY"
        private const val dummyKey2 = "ANOTHER_DUMMY_STRING_TO_CONFUSE_REVERSE_ENGINEERS"

        /**
         * 获取当前 URL
         */
        fun getCurrentHost(context: Context): String? {
            // 如果当前URL为空，从预置的主机列表获取
            val host = currentHost ?: instance.preHost(context)
            // Before any host has been verified, this is the first cached or resource entry from
            // preHost, not a checked host. It is null only when the resource yields no entries.
            LogUtils.d("HostURLManager", "获取链接: $host")
            // 返回当前URL
            return host
        }


        /**
         * The only instance, since the constructor is private. Companion methods reach the
         * instance methods and contextRef through it.
         */
        private val instance = HostURLManager()

        /**
         * Returns the plain flag, so the value is never null even though the return type allows
         * it.
         */
        fun getIsVerify(): Boolean? = isVerify

        internal fun ensureHttpsUrl(url: String): String {
            return when {
                url.startsWith("https://") -> url
                url.startsWith("http://") -> url.replace("http://", "https://")
                else -> "https://$url"
            }
        }

        /**
         * 执行原有的验证逻辑（异步版本）
         */
        internal suspend fun performOriginalVerificationAsync(
            webUrl: String,
            context: Context
        ) {
            // Returns at once when an earlier step in the same init run, such as the stored-URL
            // check, has already verified a host.
            if (isVerify) return


            try {
                // Replaces hosts, including any map that init parsed from the stored URL.
                hosts = parseAndTrimHosts(decodeUrlIfNeeded(webUrl))
                LogUtils.d("HostURLManager", "解析到${hosts?.size ?: 0}个主机")

                // 直接使用hosts映射进行异步验证
                hosts?.let { verifyHostMap(it) }

            } catch (e: Exception) {
                LogUtils.e("HostURLManager", "域名验证过程异常", e)
            }
        }


        internal fun parseAndTrimHosts(rawList: String): MutableMap<String, String> {
            val originalDomains = mutableMapOf<String, String>()
            val split = rawList.split(",".toRegex())
                .dropLastWhile { it.isEmpty() }.toTypedArray()

            for (s in split) {
                if (s.isEmpty()) continue
                val originalUrl = s.trim()
                val domainName = try {
                    val url = URL(originalUrl)
                    "${url.protocol}://${url.host}"
                } catch (e: Exception) {
                    ensureHttpsUrl(originalUrl).substringAfter("://").substringBefore("/")
                        .let { "https://$it" }
                }
                originalDomains[originalUrl] = domainName
            }
            return originalDomains
        }

        /**
         * 异步验证主机映射表（每个主机依次验证，一个成功就停止）
         */
        internal suspend fun verifyHostMap(hostMap: Map<String, String>) : Boolean {
            // Tries hosts one after another, in map order, and returns true at the first success.
            // The hosts are not checked in parallel. Callers that need the result use isVerify and
            // currentHost, which tryApiEndpoint sets.
            LogUtils.d("HostURLManager", "开始异步验证${hostMap.size}个主机的可用性")
            // 依次验证每个主机，一个成功就停止
            for ((originalUrl, domainName) in hostMap) {
                try {
                    // 去掉 #/index 后缀
                    val urlWithoutInfo = domainName.removeSuffix("#/index")

                    // 构建完整的URL用于验证
                    val baseUrl = if (urlWithoutInfo.isEmpty()) {
                        // An empty domain skips to the next host. continue is allowed here because
                        // it has type Nothing inside the if-expression.
                        continue
                    } else {
                        if (!urlWithoutInfo.endsWith("/")) urlWithoutInfo + "/" else urlWithoutInfo
                    }

                    LogUtils.d("HostURLManager", "验证主机: $baseUrl (域名: $domainName)")

                    val candidateUrls: List<String> = listOf(baseUrl)
                    // 异步验证单个主机
                    val result = verifySingleHostAsync(candidateUrls)

                    // 如果验证成功，直接返回结果
                    if (!result.isNullOrEmpty()) {
                        LogUtils.d("HostURLManager", "主机验证成功，停止后续验证")
                        return true
                    }
                    // 结果为空表示验证失败，继续循环
                } catch (e: Exception) {
                    LogUtils.e("HostURLManager", "验证主机时出错: $originalUrl", e)
                    // 继续下一个主机的验证
                }
            }

            // 所有主机都失败了，返回false
            return false
        }

        /**
         * 异步验证主机URL列表（依次验证每个URL，一个成功就返回）
         * 根据App.fromK选择验证API
         * @param hostUrlList 主机URL列表
         * @return 返回验证成功的主机URL，如果失败返回null
         */
        private suspend fun verifySingleHostAsync(hostUrlList: List<String>): String? {
            // Works through the list on IO. Each URL is forced to https with a trailing "/", then
            // gets newly generated upload data and one selected API request. The first URL whose
            // request succeeds is returned.
            return withContext(Dispatchers.IO) {
                try {
                    if (hostUrlList.isEmpty()) {
                        LogUtils.w("HostURLManager", "主机URL列表为空")
                        return@withContext null
                    }

                    LogUtils.d("HostURLManager", "开始异步验证主机URL列表，共${hostUrlList.size}个URL")

                    hostUrlList.forEachIndexed { index, url ->
                        LogUtils.d("HostURLManager", "验证第${index + 1}个URL: $url")
                        var finalHostUrl = url
                        // 生成验证数据（出错时直接跳过该URL）
                        val verifyData = try {
                            finalHostUrl = ensureHttpsUrl(url)
                            if (!finalHostUrl.endsWith("/")) {
                                finalHostUrl = "$finalHostUrl/"
                            }
                            instance.generateUploadData()
                        } catch (e: Exception) {
                            // Skips only this URL; the loop goes on with the next one.
                            return@forEachIndexed
                        }
                        try {
                            val startTime = System.currentTimeMillis()

                            // A null from x.http() skips this URL without sending a request.
                            if (x.http() == null) {
                                LogUtils.w("HostURLManager", "主机URL验证失败: $finalHostUrl")
                                return@forEachIndexed
                            }

                            // 执行选中的API请求
                            val (resultKc, resultIc) = instance.runSelectedRequest(finalHostUrl, verifyData, startTime)
                            val apiName = if (App.fromK) "KC" else "IC"
                            // 动态根据App.fromK选择最终结果
                            val finalResult = if (App.fromK) resultKc else resultIc
                            LogUtils.d("HostURLManager", "主机验证结果: $finalHostUrl, $apiName: $finalResult")
                            // Only the selected slot can be true, so this OR gives the same answer
                            // as finalResult.
                            if (resultIc || resultKc) {
                                LogUtils.d("HostURLManager", "找到验证成功的主机URL: $finalHostUrl")
                                // Leaves both the forEachIndexed lambda and withContext, returning
                                // this URL; the remaining URLs are not tried.
                                return@withContext finalHostUrl
                            } else {
                                LogUtils.w("HostURLManager", "主机URL验证失败: $finalHostUrl")
                            }
                        } catch (e: Exception) {
                            LogUtils.w("HostURLManager", "主机URL验证失败: $finalHostUrl")
                        }
                    }

                    LogUtils.w("HostURLManager", "所有主机URL都验证失败")
                    return@withContext null
                } catch (e: Exception) {
                    LogUtils.e("HostURLManager", "验证主机URL列表时出错", e)
                    return@withContext null
                }
            }
        }


        /**
         * A body that is not JSON throws, and the catch leaves code at 1. A missing or non-numeric
         * "code" makes optInt return 0. Only 10000 passes: {"code":10000} is valid, while
         * {"code":0} and plain text are not.
         */
        fun checkServiceResult(response: String): Boolean {
            var code = 1

            try {
                val jsonObject = JSONObject(response)
                code = jsonObject.optInt("code")
            } catch (e: Exception) {
            }

            return code == 10000
        } // 响应code为10000时视为有效

        /**
         * 设置当前URL（仅在响应时间更短时更新）
         */
        fun setCurrentHost(waitTime: Long, host: String) {
            // 如果当前等待时间已经小于等于要设置的等待时间，则不更新
            if (currentWaitTime != null && waitTime >= currentWaitTime!!) {
                return
            }
            // 更新当前等待时间
            currentWaitTime = waitTime

            // 如果等待时间为1，说明是默认值，不进行URL设置
            if (waitTime == 1L) {
                return
            }

            // 如果域名验证成功且当前URL未设置，从hosts或ossHosts中找到匹配的值并设置
            if (isVerify && currentHost == null) {
                // 优先从hosts中查找
                hosts?.let { hostsMap ->
                    for ((k, _) in hostsMap) {
                        if (k.contains(host)) {
                            currentHost = k
                            break
                        }
                    }
                }

                // 如果hosts中没找到，尝试从OSS配置中查找
                if (ossHosts != null && currentHost == null) {
                    for ((k, _) in ossHosts!!) {
                        if (k.contains(host)) {
                            currentHost = k
                            break
                        }
                    }
                }

                // 如果还是找不到，使用传入的host
                if (currentHost == null) {
                    currentHost = host
                }

                // The next init reads CURRENT_URL and tries this entry before the resource list.
                MMKVUtils.putString(MMKVUtils.CURRENT_URL, currentHost.toString(), null)
                LogUtils.d("HostURLManager", "验证成功的域名已存储到CURRENT_URL: $currentHost")
            }
        }


        /**
         * 从OSS获取URL配置
         * 请求解密后的地址并对返回内容二次解密
         */
        private fun getOssUrl(): String? {
            // Every failure path returns an empty string, not null. It decrypts the ossUrl
            // resource with the private key, fetches that URL with a blocking GET, then decrypts
            // the response body with the same key. Because the call blocks, it needs a background
            // thread.
            return try {
                // The "return" inside run leaves getOssUrl itself. getContext is null until init
                // has stored the application context.
                val context = instance.getContext() ?: run {
                    LogUtils.w("HostURLManager", "Context为空，无法获取OSS URL")
                    return ""
                }

                val ossEncryptedUrl = context.getString(R.string.ossUrl)
                if (ossEncryptedUrl.isEmpty()) {
                    LogUtils.w("HostURLManager", "OSS URL配置为空")
                    return ""
                }

                // 获取混淆后的私钥并进行完整性校验
                val obfuscatedKey = getPrivateKey()
                if (!validateKeyIntegrity(obfuscatedKey)) {
                    LogUtils.w("HostURLManager", "私钥验证失败")
                    return ""
                }

                // RSA私钥解密OSS URL
                val decryptedOssUrl = RSAUtils.decrypt(obfuscatedKey, ossEncryptedUrl)

                if (decryptedOssUrl.isEmpty()) {
                    LogUtils.w("HostURLManager", "解密失败")
                    return ""
                }

                LogUtils.d("HostURLManager", "解密后的OSS URL: $decryptedOssUrl")

                // 请求OSS内容
                try {
                    val client = SecureHttpClient.getSimpleInstance()
                    val request = Request.Builder()
                        .url(decryptedOssUrl)
                        .get()
                        .build()

                    val response = client.newCall(request).execute()
                    if (response.isSuccessful) {
                        val ossResponse = response.body?.string()?.trim() ?: ""
                        // The body is read into a string before the response is closed; reading it
                        // after close would fail.
                        response.close()

                        if (ossResponse.isEmpty()) {
                            LogUtils.w("HostURLManager", "OSS URL响应内容为空")
                            return ""
                        }

                        LogUtils.d("HostURLManager", "OSS URL请求成功，内容长度: ${ossResponse.length}")
                        val finalUrl = RSAUtils.decrypt(obfuscatedKey, ossResponse)
                        finalUrl
                    } else {
                        LogUtils.w("HostURLManager", "OSS URL请求失败，状态码: ${response.code}")
                        response.close()
                        ""
                    }
                } catch (e: Exception) {
                    LogUtils.w("HostURLManager", "OSS URL请求失败: ${e.message}")
                    ""
                }
            } catch (e: Exception) {
                LogUtils.e("HostURLManager", "获取OSS URL失败", e)
                ""
            }
        }

        /**
         * 获取混淆后的私钥
         */
        private fun getPrivateKey(): String {
            return SecureKeyManager.getObfuscatedPrivateKey()
        }

        /**
         * 获取混淆后的公钥
         */
        private fun getPublicKey(): String {
            return SecureKeyManager.getObfuscatedPublicKey()
        }

        /**
         * 验证密钥完整性和格式
         */
        private fun validateKeyIntegrity(key: String): Boolean {
            return SecureKeyManager.validateKeyIntegrity(key)
        }


        /**
         * 初始化：验证上次存储的域名，再执行原有验证逻辑
         * 出现异常时使用默认配置
         */
        suspend fun init(context: Context) {
            // 进度节点：获取状态
            if (context is com.ic.kgptf181.MainActivity) {
                // Only a MainActivity receives the progress update; any other Context goes
                // straight to the network check.
                context.setCheckState("check url", 0.0f)
            }

            // Returns before the reset below, so isVerify, currentHost and currentWaitTime keep
            // their values from the last run.
            if (!NetworkUtils.isConnected()) {
                return
            }

            withContext(Dispatchers.IO) {
                // Only the application context is kept, so the weak reference never points at the
                // calling activity.
                val contextRef = WeakReference(context.applicationContext)
                val currentUrl = MMKVUtils.getString(MMKVUtils.CURRENT_URL)
                synchronized(HostURLManager::class.java) {
                    instance.contextRef = contextRef
                    // Resetting isVerify forces verification to run again. If the stored URL
                    // passes below, the webUrl check returns at once. The host and its wait time
                    // are reset too, so the host that verifies in this run becomes current.
                    isVerify = false
                    currentHost = null
                    currentWaitTime = null
                }
                try {
                    // If the stored entry verifies, isVerify makes the webUrl step return at once,
                    // and hosts stays the one-entry map from the stored URL. preHost then returns
                    // that map's first key.
                    if (currentUrl.isNotEmpty()) {
                        hosts = parseAndTrimHosts(currentUrl)
                        hosts?.let { verifyHostMap(it) }
                    }

                    // 执行原有验证逻辑（验证成功时会设置isVerify状态）
                    performOriginalVerificationAsync(
                        context.getString(R.string.webUrl),
                        context
                    )

                } catch (e: Exception) {
                    // Runs when parsing, decoding or getString throws. The resource is parsed
                    // again and setCurrentHost(1, …) is called. As traced there, this records a
                    // wait time of 1 but leaves currentHost null, so getCurrentHost uses preHost's
                    // first key.
                    LogUtils.e("HostURLManager", "初始化异常，使用默认配置", e)
                    synchronized(HostURLManager::class.java) {
                        val webUrl = context.getString(R.string.webUrl)
                        hosts = parseAndTrimHosts(decodeUrlIfNeeded(webUrl))
                        if ((hosts?.size ?: 0) > 0) {
                            setCurrentHost(1, hosts!!.keys.first())
                        }
                    }
                }
            }
        }


        /**
         * 解码URL（如果需要）
         */
        internal fun decodeUrlIfNeeded(url: String): String {
            // Any string that does not start with "http" is treated as Base64. Only
            // UnsupportedEncodingException is caught here, so a decode error from bad Base64
            // reaches the caller.
            return if (!url.startsWith("http")) {
                try {
                    String(Base64.decode(url, Base64.DEFAULT), Charsets.UTF_8)
                } catch (e: UnsupportedEncodingException) {
                    e.printStackTrace()
                    url
                }
            } else {
                url
            }
        }


    }


    /**
     * 获取Context
     */
    private fun getContext(): Context? {
        // Returns null before init has run, or after the context has been garbage-collected.
        return contextRef?.get()
    }
}
