package mylib.survey;

import android.content.Context;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 各アンケートクラスのインターフェース
 *
 */
public interface SurveyIf {

    /**
     * アンケートの枠組みや内容を生成する
     * @param context
     * @param surveyJson
     * @param surveyInputLayout
     * @return
     * @throws JSONException
     */
    public abstract boolean createInputArea(Context context, JSONObject surveyJson, LinearLayout surveyInputLayout) throws JSONException;

    /**
     * 確認画面生成
     * 入力結果を表示するためにTextViewを生成する
     * アンケート生成と同じ順番で場所を作成する
     * @param context
     * @param surveyConfirmLayout
     */
    public abstract void createConfirmArea(Context context, LinearLayout surveyConfirmLayout, int margin);

    /**
     * エラーメッセージを生成する
     * @return
     */
    public abstract String createErrorMessage();

    /**
     * 入力したアンケート結果を確認画面に表示する
     */
    public abstract void showConfirm();

    /**
     * 入力結果からサーバ登録する値を生成して返す
     * REQUEST_JSON用
     *
     * @return
     * @throws JSONException
     */
    public abstract JSONArray createSendData() throws JSONException;

    /**
     * 各自画面の情報を削除する
     *
     */
    public abstract void clearInput();
}
