/*
 * Wraps an integer flag word of use conditions. Each public check passes the word to a native test
 * and returns true exactly when that test returns 0. Only the access-limit, issue-authentication
 * and user-limit tests are reachable through public methods.
 */
package jp.co.ralbedor.android.vallerex.license.model;

/**
 * UseCondition クラスは利用条件を表すモデルクラス。
 */
public class UseCondition {
    private final int value;

    /**
     * コンストラクタ。
     * 
     * @param vavl
     *            利用条件の各種フラグ
     */
    public UseCondition(final int vavl) {
        this.value = vavl;
    }

    /**
     * Each native test receives the stored flag word; its meaning is decided only on the native
     * side.
     */
    private native int isAccessLimit(int value);

    private native int isAuthenticateAtIssue(int value);

    private native int isAuthenticateAtMake(int value);

    private native int isInvalidDate(int value);

    private native int isMakeAtIssue(int value);

    private native int isMaxLicensibleIssue(int value);

    private native int isMaxLicensiblePC(int value);

    private native int isUserLimit(int value);

    private native int isValidDate(int value);

    private native int isValidTerm(int value);

    private native int isValidTermPC(int value);

    /**
     * Maps 0 to true and every other result, including negatives, to false.
     */
    private boolean isZero(int result) {
        if (result == 0) {
            return true;
        }
        return false;
    }

    public int getValue() {
        return value;
    }

    /**
     * アクセス回数のチェックを行う。
     * 
     * @return ネイティブの判定結果が0の場合はtrue
     */
    public boolean checkAccessLimit() {
        // Example: a native result of 0 yields true, and 1 yields false.
        return isZero(isAccessLimit(this.value));
    }

    /**
     * 発行時認証（ライセンスサーバー経由の発行）のチェックを行う。
     * 
     * @return ネイティブの判定結果が0の場合はtrue
     */
    public boolean checkAuthenticateAtIssue() {
        return isZero(isAuthenticateAtIssue(this.value));
    }

    /**
     * 認証機（デバイス）数のチェックをおこなう。
     * 
     * @return ネイティブの判定結果が0の場合はtrue
     */
    public boolean checkUserLimit() {
        return isZero(isUserLimit(this.value));
    }

}
