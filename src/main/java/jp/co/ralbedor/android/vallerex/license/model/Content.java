/*
 * Represents one content item and the licenses attached to it. It can be built from a server
 * Content2 record together with a service ID. Licenses are gathered into a map keyed by license
 * ID, and the content reports the fixed file name "info". It implements CypherDataModel and
 * returns null for the license and policy IDs it does not hold.
 */
package jp.co.ralbedor.android.vallerex.license.model;

import server.Content2;

import java.util.HashMap;
import java.util.Map;

/**
 * コンテンツ情報モデルクラス。
 */
public class Content implements CypherDataModel {

    private String contentId;
    private String serviceId;
    private String contentKey;
    private String contentName;
    private String venderName;
    /**
     * Keyed by License.getLicenseId, which strips hyphens. HashMap iteration gives no defined
     * order.
     */
    private Map<String, License> licenses = new HashMap<String, License>();
    private final String CONTENT_FILE_NAME = "info";

    /**
     * コンストラクタ
     */
    public Content() {
    }

    /**
     * コンストラクタ
     * 
     * @param serviceId
     *            サービスID
     * @param item
     *            コンテンツ情報
     */
    public Content(final String serviceId, final Content2 item) {
        this.serviceId = serviceId;
        this.contentId = item.getContentId();
        this.contentName = item.getContentName();
        this.venderName = item.getVenderName();
        this.contentKey = item.getContentKey();
    }

    /**
     * Picks the index-th value in the map's iteration order, which is not insertion order. An
     * index at or beyond the size returns null, while a negative index throws
     * ArrayIndexOutOfBoundsException.
     */
    private License getLicensesValue(int index) {
        if (licenses.size() <= index) {
            return null;
        }
        Object[] ary = licenses.values().toArray();
        return (License) ary[index];
    }

    /**
     * ライセンス情報をマップに追加する。
     * 
     * @param license
     *            ライセンス情報
     */
    public void addLicenseMap(final License license) {
        // The first license stored under an ID wins; later ones are ignored. Because IDs are
        // hyphen-stripped, "AB-12" and "AB12" count as duplicates.
        if (licenses.containsKey(license.getLicenseId())) {
            // licenseId重複の場合追加しない
            return;
        }
        licenses.put(license.getLicenseId(), license);
    }

    @Override
    public String getContentId() {
        return contentId;
    }

    public String getContentKey() {
        return contentKey;
    }

    public String getContentName() {
        return contentName;
    }

    @Override
    public String getFileName() {
        return CONTENT_FILE_NAME;
    }

    @Override
    public String getLicenseId() {
        // Contentには持たないのでnullを返す
        return null;
    }

    public Map<String, License> getLicenses() {
        return licenses;
    }

    @Override
    public String getPolicyId() {
        // Contentには持たないのでnullを返す
        return null;
    }

    @Override
    public String getServiceId() {
        return serviceId;
    }

    public String getVenderName() {
        return venderName;
    }

    public void setContentId(final String contentId) {
        this.contentId = contentId;
    }

    public void setContentKey(final String contentKey) {
        this.contentKey = contentKey;
    }

    public void setContentName(final String contentName) {
        this.contentName = contentName;
    }

    public void setLicenses(final Map<String, License> licenses) {
        // Stores the given map itself, so later changes made by the caller show through here and
        // in addLicenseMap.
        this.licenses = licenses;
    }

    public void setServiceId(final String serviceId) {
        this.serviceId = serviceId;
    }

    public void setVenderName(final String venderName) {
        this.venderName = venderName;
    }

}
