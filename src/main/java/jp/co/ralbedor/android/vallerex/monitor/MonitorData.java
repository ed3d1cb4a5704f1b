/*
 * Builds one usage-log record as a JSON string. Device, app, library, service and network facts
 * are static, so every instance shares them and they are usually set once per process. Per-event
 * facts are instance fields: error codes, the AR error list, the occurrence time and
 * license-derived content info. toJson groups these into device_info, app_info, library_info,
 * error_info, ar_error_info and content_info, leaving out empty values and empty groups.
 * setNetworkInfo registers a connectivity callback that keeps the static network type current,
 * which isAvailableNetwork reads. All timestamps use UTC in the pattern "yyyy-MM-dd'T'HH:mm:ssZ".
 */
package jp.co.ralbedor.android.vallerex.monitor;

import vallerex.support.TextUtils2;

import network.NetworkState;

import model.ArError;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import jp.co.ralbedor.android.vallerex.ValleRexManager;
import jp.co.ralbedor.android.vallerex.license.model.License;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 利用状況データモデル
 */
@SuppressWarnings("JavaDoc")
public class MonitorData {
    /**
     * Process-wide values shared by every instance; changing one through its static setter changes
     * the output of every later toJson call.
     */
    private static String appName;
    private static String appVersion;
    private static String appVersionNumber;
    private static String capsualizedFileServiceId;
    private static String cpuArch;
    private static String deviceId;
    private static String libraryVersion;
    private static String modelName;
    private static String networkType;
    private static String osVersion;
    private static String osVersionNumber;
    private static String serviceId;
    /**
     * These constants are never empty, so library_info always carries library_name and device_info
     * always carries platform, and neither group is ever omitted.
     */
    private static final String libraryName = "CypherGuard";
    private static final String platform = "Android";
    /**
     * AR errors added by addARMonitorData. Only entries with a non-empty code reach the JSON.
     */
    private List <ArError> arErrors = new ArrayList<>();
    private String errorCode;
    private String errorInternalCode;
    private String errorDetailInfo;
    private String occurredAt;
    /**
     * A value of 0, the default, means unset; only positive policy and content ids are serialized.
     */
    private int policyId;
    private int contentId;
    private String userId;
    private String licenseId;
    private String fileUrl;
    private String firstIssueDate;
    private String endContractDate;
    private String lastUseStartDate;
    private String lastUseEndDate;

    public void setContentId(int contentId) {
        this.contentId = contentId;
    }

    /**
     * コンテントIDを設定する
     * @param contentIdString コンテントID文字列表現
     */
    public void setContentId(String contentIdString) {
        // Any parse failure (null, non-numeric text, or a value beyond int range) is swallowed and
        // keeps the previous contentId, so "12a" leaves it unchanged.
        try {
            this.contentId = Integer.parseInt(contentIdString);
        } catch (Exception ignore) {
        }
    }

    /**
     * JSONオブジェクトを生成する
     * @return JSONオブジェクト
     */
    private JSONObject createJSONFromMap() {
        // Collects top-level entries in a HashMap and wraps it in a JSONObject, which turns the
        // nested maps into nested objects. HashMap sets no key order, so the output order can
        // vary. Any exception yields an empty object that serializes as "{}".
        Map<String, Object> map = new HashMap<>();
        // ログ発生日時
        try {
            if (!isNullOrEmpty(this.occurredAt)) {
                map.put("occurred_at", this.occurredAt);
            }

            // サービスID
            if (!isNullOrEmpty(serviceId)) {
                map.put("service_id", serviceId);
            }
            // カプセル化ファイルサービスID
            if (!isNullOrEmpty(capsualizedFileServiceId)) {
                map.put("capsualized_file_service_id", capsualizedFileServiceId);
            }

            // 端末情報
            Map<String, String> device_info = new HashMap<>();
            if (!isNullOrEmpty(platform)) {
                device_info.put("platform", platform);
            }
            if (!isNullOrEmpty(deviceId)) {
                device_info.put("device_id", deviceId);
            }
            if (!isNullOrEmpty(osVersion)) {
                device_info.put("os_version", osVersion);
            }
            if (!isNullOrEmpty(osVersionNumber)) {
                device_info.put("os_version_number", osVersionNumber);
            }
            if (!isNullOrEmpty(modelName)) {
                device_info.put("model_name", modelName);
            }
            if (!isNullOrEmpty(cpuArch)) {
                device_info.put("cpu_arch", cpuArch);
            }
            if (!isNullOrEmpty(networkType)) {
                device_info.put("network_type", networkType);
            }
            // A group is added only when at least one of its values was set.
            if (!device_info.isEmpty()) {
                map.put("device_info", device_info);
            }

            // アプリ情報
            Map<String, String> app_info = new HashMap<>();
            if (!isNullOrEmpty(appName)) {
                app_info.put("app_name", appName);
            }
            if (!isNullOrEmpty(appVersion)) {
                app_info.put("app_version", appVersion);
            }
            if (!isNullOrEmpty(appVersionNumber)) {
                app_info.put("app_version_number", appVersionNumber);
            }
            if (!app_info.isEmpty()) {
                map.put("app_info", app_info);
            }

            // ライブラリ情報
            Map<String, String> library_info = new HashMap<>();
            if (!isNullOrEmpty(libraryName)) {
                library_info.put("library_name", libraryName);
            }
            if (!isNullOrEmpty(libraryVersion)) {
                library_info.put("library_version", libraryVersion);
            }
            if (!library_info.isEmpty()) {
                map.put("library_info", library_info);
            }

            // ライブラリエラー情報
            Map<String, String> error_info = new HashMap<>();
            if (!isNullOrEmpty(this.errorCode)) {
                error_info.put("error_code", this.errorCode);
            }
            if (!isNullOrEmpty(this.errorInternalCode)) {
                error_info.put("error_internal_code", this.errorInternalCode);
            }
            if (!isNullOrEmpty(this.errorDetailInfo)) {
                error_info.put("error_detail_info", this.errorDetailInfo);
            }
            if (!error_info.isEmpty()) {
                map.put("error_info", error_info);
            }

            // ar_error_info
            JSONArray jsonArray = new JSONArray();
            // Errors with a null or empty code are skipped entirely, so an internal code or detail
            // without a code never appears.
            for (ArError arError : arErrors) {
                if (isNullOrEmpty(arError.getCode())) {
                    continue;
                }
                JSONObject arErrorListMap = getArErrorJson(arError);
                if (arErrorListMap != null) {
                    jsonArray.put(arErrorListMap);
                }
            }
            // The list is wrapped in an object, e.g.
            // {"ar_error_info":{"ar_error_list":[{"ar_error_code":"E1"}]}}. The wrapper is omitted
            // when no entry survives, and a failed put is swallowed, which also leaves it out.
            if (jsonArray.length() > 0) {
                JSONObject arErrorsArray = new JSONObject();
                try {
                    arErrorsArray.put("ar_error_list", jsonArray);
                    map.put("ar_error_info", arErrorsArray);
                } catch (Exception e) {
                }
            }

            // コンテント情報
            Map<String, String> content_info = new HashMap<>();
            // The ints are written as strings, so policyId 7 gives "policy_id":"7". Zero and
            // negative values are omitted.
            if (this.policyId > 0) {
                content_info.put("policy_id", Integer.toString(this.policyId));
            }
            if (this.contentId > 0) {
                content_info.put("content_id", Integer.toString(this.contentId));
            }
            if (!isNullOrEmpty(userId)) {
                content_info.put("user_id", this.userId);
            }
            if (!isNullOrEmpty(this.licenseId)) {
                content_info.put("license_id", this.licenseId);
            }
            if (!isNullOrEmpty(this.fileUrl)) {
                content_info.put("file_url", this.fileUrl);
            }
            if (!isNullOrEmpty(this.firstIssueDate)) {
                content_info.put("first_issue_date", this.firstIssueDate);
            }
            if (!isNullOrEmpty(this.endContractDate)) {
                content_info.put("end_contract_date", this.endContractDate);
            }
            if (!isNullOrEmpty(this.lastUseStartDate)) {
                content_info.put("last_use_start_date", this.lastUseStartDate);
            }
            if (!isNullOrEmpty(this.lastUseEndDate)) {
                content_info.put("last_use_end_date", this.lastUseEndDate);
            }
            if (!content_info.isEmpty()) {
                map.put("content_info", content_info);
            }

            // The static fields are read at call time, so a network change between two calls can
            // change network_type in the output.
            return new JSONObject(map);
        } catch (Exception ignore) {
            return new JSONObject();
        }
    }

    /**
     * 日時を所定の文字列に変換する
     *
     * @param date 日時
     * @return 日時表現文字列
     */
    @SuppressLint("SimpleDateFormat")
    public static String formatDate(Date date) {
        // 'Z' renders the offset, so with UTC new Date(0) gives "1970-01-01T00:00:00+0000". A null
        // date throws inside the try and returns "". A new formatter is built on each call, so no
        // formatter instance is shared between threads.
        try {
            DateFormat f = new SimpleDateFormat(
                    "yyyy-MM-dd'T'HH:mm:ssZ");
            f.setTimeZone(TimeZone.getTimeZone("UTC"));

            return f.format(date);
        } catch (Exception ignore) {
            return "";
        }
    }

    /**
     * UNIX時間を所定の文字列に変換する
     *
     * @param dateTime UNIX時間
     * @return 日時表現文字列
     */
    @SuppressLint("SimpleDateFormat")
    private static String formatDateFromUnixTime(Long dateTime) {
        // dateTime is in milliseconds, as the Date(long) constructor expects, so 1000L gives
        // "1970-01-01T00:00:01+0000". A null Long fails on unboxing and returns "".
        try {
            DateFormat f = new SimpleDateFormat(
                    "yyyy-MM-dd'T'HH:mm:ssZ");
            f.setTimeZone(TimeZone.getTimeZone("UTC"));

            return f.format(new Date(dateTime));
        } catch (Exception ignore) {
            return "";
        }
    }

    /**
     * アプリ名
     *
     * @return アプリ名
     */
    public static String getAppName() {
        // These static getters return null until the matching setter has run.
        return MonitorData.appName;
    }

    /**
     * アプリのバージョン
     *
     * @return アプリバージョン
     */
    public static String getAppVersion() {
        return MonitorData.appVersion;
    }

    /**
     * アプリのバージョン番号
     *
     * @return アプリのバージョン番号
     */
    public static String getAppVersionNumber() {
        return MonitorData.appVersionNumber;
    }

    /**
     * CPUアーキテクチャ
     *
     * @return CPUアーキテクチャ
     */
    public static String getCpuArch() {
        return MonitorData.cpuArch;
    }

    /**
     * ライブラリのバージョン
     * @return ライブラリのバージョン
     */
    public static String getLibraryVersion() { return MonitorData.libraryVersion; }

    /**
     * モデル名
     *
     * @return モデル名
     */
    public static String getModelName() {
        return MonitorData.modelName;
    }

    /**
     * OSのバージョン
     *
     * @return OSのバージョン
     */
    public static String getOsVersion() {
        return MonitorData.osVersion;
    }

    /**
     * OSバージョン番号
     *
     * @return OSバージョン番号
     */
    public static String getOsVersionNumber() {
        return MonitorData.osVersionNumber;
    }

    /**
     * サービスID
     *
     * @return サービスID
     */
    public static String getServiceId() {
        return MonitorData.serviceId;
    }

    /**
     * 文字列のMAPを取得する
     *
     * @param arError エラー
     * @return 文字列のMAP
     */
    private JSONObject getArErrorJson(ArError arError) {
        // The code is always written because the caller has already skipped empty codes. If put
        // throws, null is returned and the caller drops the entry.
        try {
            JSONObject map = new JSONObject();
            map.put("ar_error_code", arError.getCode());
            if (!isNullOrEmpty(arError.getInternalCode())) {
                map.put("ar_error_internal_code", arError.getInternalCode());
            }
            if (!isNullOrEmpty(arError.getDetailInfo())) {
                map.put("ar_error_detail_info", arError.getDetailInfo());
            }

            return map;
        } catch (Exception ignore) {
            return null;
        }
    }

    /**
     * ネットワークが利用可能かどうか
     *
     * @return ネットワークが利用可能な場合はtrue、利用不可の場合はfalse
     */
    public static boolean isAvailableNetwork() {
        // Depends only on networkType. It stays false until a callback registered by
        // setNetworkInfo reports a network, and turns false again after onLost clears it.
        return (!TextUtils2.isNullOrZeroBytes(networkType));
    }

    /**
     * Treats null and "" alike as absent; a whitespace-only string counts as present and is
     * serialized.
     */
    private boolean isNullOrEmpty(String data) {
        return (data == null || data.isEmpty());
    }

    /**
     * アプリ名を設定する
     * @param appName アプリ名
     */
    public static void setAppName(String appName) {
        MonitorData.appName = appName;
    }

    /**
     * アプリのバージョンを設定する
     * @param appVersion アプリのバージョン
     */
    public static void setAppVersion(String appVersion) {
        MonitorData.appVersion = appVersion;
    }

    /**
     * アプリのバージョン番号を設定する
     * @param appVersionNumber アプリのバージョン番号
     */
    public static void setAppVersionNumber(String appVersionNumber) {
        MonitorData.appVersionNumber = appVersionNumber;
    }

    /**
     * カプセル化ファイルサービスIDを設定する
     * @param capsualizedFileServiceId カプセル化ファイルサービスID
     */
    public static void setCapsualizedFileServiceId(String capsualizedFileServiceId) {
        MonitorData.capsualizedFileServiceId = capsualizedFileServiceId;
    }

    /**
     * CPUアーキテクチャを設定する
     * @param cpuArch CPUアーキテクチャ
     */
    public static void setCpuArch(String cpuArch) {
        MonitorData.cpuArch = cpuArch;
    }

    /**
     * デバイスIDを設定する
     * @param deviceId デバイスID
     */
    public static void setDeviceId(String deviceId) {
        MonitorData.deviceId = deviceId;
    }

    /**
     * ライブラリのバージョンを設定する
     * @param libraryVersion ライブラリのバージョン
     */
    public static void setLibraryVersion(String libraryVersion) {
        MonitorData.libraryVersion = libraryVersion;
    }

    /**
     * モデル名を設定する
     * @param modelName モデル名
     */
    public static void setModelName(String modelName) {
        MonitorData.modelName = modelName;
    }

    /**
     * ネットワーク情報を設定する
     */
    @SuppressLint("MissingPermission")
    public static void setNetworkInfo() {
        // Returns silently when there is no context, when ACCESS_NETWORK_STATE is not granted, or
        // when no ConnectivityManager exists. In those cases networkType keeps whatever value it
        // had. All failures are swallowed.
        try {
            Context context = ValleRexManager.getContext();
            if (context == null) {
                return;
            }
            int ret = context.checkSelfPermission(Manifest.permission.ACCESS_NETWORK_STATE);
            if (ret != PackageManager.PERMISSION_GRANTED) {
                return;
            }

            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(
                    Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) {
                return;
            }

            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            // The builder is used unchanged, so the callback follows networks matching the default
            // request capabilities.
            NetworkRequest networkRequest = builder.build();
            // The callback fires asynchronously after registration, so networkType is still unset
            // when this method returns.
            connectivityManager.registerNetworkCallback(networkRequest, new ConnectivityManager.NetworkCallback() {
               @Override
               public void onAvailable(Network network) {
                   if (network == null) {
                       return;
                   }
                   try {
                       final NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
                       if (networkCapabilities == null) {
                           return;
                       }
                       // Transports are checked in this order and the first match wins, so a
                       // network reporting both VPN and Wi-Fi transports is recorded as "wifi".
                       if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                           setNetworkType("wifi");
                       } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                           setNetworkType("mobile");
                       } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) {
                           setNetworkType("blt");
                       } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                           setNetworkType("vpn");
                       } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                           setNetworkType("eth");
                       } else {
                           setNetworkType("other");
                       }
                   }
                   catch(Exception ignore) {
                   }
               }

               @Override
               public void onLost(Network network) {
                   // Clears the type whichever network was lost; a later onAvailable sets it
                   // again.
                   setNetworkType(null);
               }
            });
        }
        catch (Exception ignore) {
        }
    }

    /**
     * ネットワークの種類を設定する
     *
     * @param type ネットワークの種類(wifi, mobile, blt, vpn, eth, other)
     */
    public static void setNetworkType(String type) {
        // Passing null or "" drops network_type from device_info and makes isAvailableNetwork
        // return false.
        MonitorData.networkType = type;
    }

    /**
     * OSのバージョンを設定する
     * @param osVersion OSのバージョン
     */
    public static void setOsVersion(String osVersion) {
        MonitorData.osVersion = osVersion;
    }

    /**
     * OSのバージョン番号を設定する
     * @param osVersionNumber OSのバージョン番号
     */
    public static void setOsVersionNumber(String osVersionNumber) {
        MonitorData.osVersionNumber = osVersionNumber;
    }

    /**
     * サービスIDを設定する
     * @param serviceId サービスID
     */
    public static void setServiceId(String serviceId) {
        MonitorData.serviceId = serviceId;
    }

    /**
     * 利用状況ログを追加する
     *
     * @param arErrorCode       ライセンス評価エラーコード
     * @param arErrorInternalCode　ライセンス評価内部コード
     * @param arErrorDetailInfo ライセンス評価詳細情報
     */
    public void addARMonitorData(String arErrorCode, String arErrorInternalCode, String arErrorDetailInfo) {
        // Entries are only appended, never deduplicated. An entry with an empty code is kept in
        // the list but dropped when the JSON is built.
        ArError arError = new ArError(arErrorCode, arErrorInternalCode, arErrorDetailInfo);
        if (this.arErrors != null) {
            this.arErrors.add(arError);
        }
    }

    /**
     * 利用状況ログ発生日時を生成して設定する
     */
    public void createOccurredAt() {
        // Stamps the current time in the same UTC pattern as formatDate. If formatting fails,
        // occurredAt keeps its previous value.
        try {
            DateFormat f = new SimpleDateFormat(
                    "yyyy-MM-dd'T'HH:mm:ssZ");
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            setOccurredAt(f.format(new Date(System.currentTimeMillis())));
        } catch (Exception ignore) {
        }
    }

    /**
     * エラーコードを取得する
     */
    public String getErrorCode() {
        return this.errorCode;
    }

    /**
     * コンテントに関する情報を設定する
     * @param license ライセンス
     */
    public void setContentInfo(License license) {
        // A null license changes nothing. Dates are set only when positive and are converted from
        // epoch milliseconds to UTC strings. IDs are parsed to int, and a failed parse leaves the
        // old value. An exception outside the inner catches stops all the remaining steps.
        if (license == null) {
            return;
        }
        try {
            /*
             * 初回発行日時
             */
            if (license.getFirstIssueDate() > 0L) {
                setFirstIssueDate(formatDateFromUnixTime(license.getFirstIssueDate()));
            }

            /*
             * 契約終了日時
             */
            if (license.getEndContractDate() > 0L) {
                setEndContractDate(formatDateFromUnixTime(license.getEndContractDate()));
            }

            /*
             * 前回利用開始日時
             */
            if (license.getLastStartDate() > 0L) {
                setLastUseStartDate(formatDateFromUnixTime(license.getLastStartDate()));
            }

            /*
             * 前回利用終了日時
             */
            if (license.getLastEndDate() > 0L) {
                setLastUseEndDate(formatDateFromUnixTime(license.getLastEndDate()));
            }

            /*
             * ライセンスID
             */
            if (!TextUtils2.isNullOrZeroBytes(license.getLicenseId())) {
                setLicenseId(license.getLicenseId());
            }

            /*
             * ポリシーID
             */
            if (!TextUtils2.isNullOrZeroBytes(license.getPolicyId())) {
                try {
                    // A non-numeric or out-of-range policy id is caught here, so the later steps
                    // still run.
                    setPolicyId(Integer.parseInt(license.getPolicyId()));
                }
                catch (Exception ignore) {
                }
            }

            /*
             * コンテントID
             */
            if (!TextUtils2.isNullOrZeroBytes(license.getContentId())) {
                try {
                    setContentId(Integer.parseInt(license.getContentId()));
                }
                catch (Exception ignore) {

                }
            }

            /*
             * ユーザID
             */
            if (!TextUtils2.isNullOrZeroBytes(NetworkState.getInstance().getUserId())) {
                // The user id comes from the NetworkState instance rather than from the license,
                // and it is set only when non-empty.
                setUserId(NetworkState.getInstance().getUserId());
            }

            /*
             * デバイスID
             */
            if (!TextUtils2.isNullOrZeroBytes(license.getDeviceId())) {
                // setDeviceId is static, so this overwrites the device id that every instance
                // reports.
                setDeviceId(license.getDeviceId());
            }
        }
        catch (Exception ignore) {
        }
    }

    /**
     * 契約終了日を設定する
     * @param endContractDate 契約終了日
     */
    public void setEndContractDate(String endContractDate) {
        // Expects an already formatted string; setContentInfo supplies the UTC pattern through
        // formatDateFromUnixTime.
        this.endContractDate = endContractDate;
    }

    /**
     * エラーコードを設定する
     *
     * @param errorCode エラーコード
     */
    public void setErrorCode(String errorCode) {
        // Together with the internal code and detail info, this fills error_info. Only non-empty
        // values are written.
        this.errorCode = errorCode;
    }

    /**
     * エラー詳細情報を設定する
     *
     * @param errorDetailInfo エラー詳細情報
     */
    public void setErrorDetailInfo(String errorDetailInfo) {
        this.errorDetailInfo = errorDetailInfo;
    }

    /**
     * エラー内部コードを設定する
     * @param errorInternalCode エラー内部コード
     */
    public void setErrorInternalCode(String errorInternalCode) {
        this.errorInternalCode = errorInternalCode;
    }

    /**
     * ファイルURLを設定する
     * @param fileUrl　ファイルURL
     */
    public void setFileUrl(String fileUrl) {
        // An empty string is treated like null and leaves file_url out of content_info.
        this.fileUrl = fileUrl;
    }

    /**
     * 初回発行日を設定する
     * @param firstIssueDate　初回発行日
     */
    public void setFirstIssueDate(String firstIssueDate) {
        this.firstIssueDate = firstIssueDate;
    }

    /**
     * 前回利用終わり日時を設定する
     * @param lastUseEndDate 前回利用終わり日時
     */
    public void setLastUseEndDate(String lastUseEndDate) {
        this.lastUseEndDate = lastUseEndDate;
    }
    
    /**
     * 前回利用始め日時を設定する
     * @param lastUseStartDate　前回利用始め日時
     */
    public void setLastUseStartDate(String lastUseStartDate) {
        this.lastUseStartDate = lastUseStartDate;
    }

    /**
     * ライセンスIDを設定する
     * @param licenseId ライセンスID
     */
    public void setLicenseId(String licenseId) {
        this.licenseId = licenseId;
    }

    /**
     * ログ発生日時を設定する
     * @param occurredAt ログ発生日時
     */
    public void setOccurredAt(String occurredAt) {
        // Written verbatim, so a value set here directly does not need to follow the pattern used
        // by createOccurredAt.
        this.occurredAt = occurredAt;
    }

    /**
     * ポリシーIDを設定する
     * @param policyId ポリシーID
     */
    public void setPolicyId(int policyId) {
        // Only values above zero are serialized, so 0 clears policy_id from the output.
        this.policyId = policyId;
    }

    /**
     * ユーザIDを設定する
     * @param userId ユーザID
     */
    public void setUserId(String userId) {
        // Empty or null leaves user_id out of content_info.
        this.userId = userId;
    }

    /**
     * 本オブジェクトをJSON形式で取得する
     *
     * @return 利用状況ログ(JSON)
     */
    public String toJson() {
        // Never throws from serialization failures, because createJSONFromMap falls back to an
        // empty object, giving "{}".
        return createJSONFromMap().toString();
    }
}
