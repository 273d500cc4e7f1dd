/*
 * Holds the survey state shared by all survey types, parsed from one survey's JSON: its id,
 * whether an answer is required, and its question text. It also supplies the required/optional
 * label that is appended to the title.
 */
package mylib.survey;

import org.json.JSONObject;

/**
 *
 * アンケート情報の基底クラス
 * SurveyIfと異なり自分で定義した処理が含まれる
 *
 */
abstract class SurveyBase {

    // 必須フラグ（1：必須）
    private static final String SURVEY_REQUIRE_FLAG = "1";
    // アンケートID
    int surveyId;
    // 必須フラグ
    boolean require;
    // アンケートテキスト
    String surveyText;

    /**
     * 画面表示用のアンケート情報を保持しておく
     * @param surveyJson
     */
    void setInfo(JSONObject surveyJson) {
        this.surveyId = surveyJson.optInt("survey_id", 0);
        // Only the text "1" marks a survey required. A missing flag defaults to "0", and any other
        // value means optional.
        this.require = SURVEY_REQUIRE_FLAG.equals(surveyJson.optString("require_flg", "0"));
        this.surveyText = surveyJson.optString("survey_text", "");
    }

    /**
     * 「必須」か「任意」のテキストを取得する
     * @return
     */
    String getRequireText() {
        final String SURVEY_REQUIRE = "（必須）";
        final String SURVEY_ANY = "（任意）";

        if (require) {
            return SURVEY_REQUIRE;
        } else {
            return SURVEY_ANY;
        }
    }

}
