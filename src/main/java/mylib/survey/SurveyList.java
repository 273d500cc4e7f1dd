/*
 * Builds and drives up to ten surveys described in a data JSON under the keys survey1 to survey10.
 * The constructor parses each non-blank entry and picks a SurveyIf implementation from
 * survey_type. It builds the survey's input and confirm areas and keeps the survey only if the
 * input area was built, recording its source number alongside. Validation and sending are skipped
 * when use_survey is not "1", while showConfirm and clearInput act on every kept survey either
 * way.
 */
package mylib.survey;

import android.content.Context;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import mylib.StringUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SurveyList {

    /**
     * Upper bound of the 1-based survey index scanned in the constructor.
     */
    private static final int SURVEY_MAX = 10;

    private static final int SURVEY_TYPE_TEXT = 0;
    private static final int SURVEY_TYPE_TEXTAREA = 1;
    private static final int SURVEY_TYPE_RADIO = 2;
    private static final int SURVEY_TYPE_CHECK = 3;
    private static final int SURVEY_TYPE_SELECT = 4;

    /**
     * アンケートを利用するか
     */
    private boolean use;

    /**
     * アンケートクラスのリスト
     *
     */
    private List<SurveyIf> surveyList = new ArrayList<SurveyIf>();

    /**
     * surveyListと同じ順番で、各アンケートの元の番号（surveyN のN）
     */
    private List<Integer> surveyNumbers = new ArrayList<Integer>();

    public SurveyList(Context context, JSONObject dataJson, LinearLayout surveyInputLayout,
            LinearLayout surveyConfirmLayout, float density) throws JSONException {

        // アンケートを利用するか
        use = "1".equals(dataJson.optString("use_survey", ""));

        // Top margin for confirm rows in pixels, rounded up: density 2.625 gives ceil(26.25) = 27.
        int margin = (int) Math.ceil(10 * density);

        // 最大数まで繰り返し、データが入っていたら生成処理をする
        for (int index = 1; index <= SURVEY_MAX; index++) {
            String surveyText = dataJson.optString("survey" + index, "");
            // Blank or missing entries are skipped, so the kept numbers may have gaps, for example
            // survey1 and survey3 only.
            if (StringUtils.isEmptyTrm(surveyText))
                continue;

            // The entry is a JSON object encoded as a string. Malformed text throws JSONException
            // out of the constructor, and the remaining surveys are not built.
            JSONObject surveyJson = new JSONObject(surveyText);
            // A missing survey_type falls back to the single-line text survey.
            int surveyType = surveyJson.optInt("survey_type", SURVEY_TYPE_TEXT);

            SurveyIf surveyInstance = null;
            switch (surveyType) {
            case SURVEY_TYPE_TEXT:
                surveyInstance = new SurveyText();
                break;
            case SURVEY_TYPE_TEXTAREA:
                surveyInstance = new SurveyTextarea();
                break;
            case SURVEY_TYPE_RADIO:
                surveyInstance = new SurveyRadio();
                break;
            case SURVEY_TYPE_CHECK:
                surveyInstance = new SurveyCheck();
                break;
            case SURVEY_TYPE_SELECT:
                surveyInstance = new SurveySelect();
                break;
            }

            // An unknown survey_type leaves the instance null, and the entry is ignored.
            if (surveyInstance == null)
                continue;

            // アンケートが生成できた場合のみリストに登録する
            if (surveyInstance.createInputArea(context, surveyJson, surveyInputLayout)) {
                // The confirm area is built only after the input area, because it reuses the
                // title, required flag and choices parsed there.
                surveyInstance.createConfirmArea(context, surveyConfirmLayout, margin);
                surveyList.add(surveyInstance);
                // Added in step with surveyList so that the same position holds the survey's
                // source number, which appendSendData looks up.
                surveyNumbers.add(index);
            }
        }
    }



    /**
     * アンケートを利用するフラグを取得
     * @return
     */
    public boolean getUse() {
        return use;
    }

    /**
     * エラーメッセージを作成する
     * @return
     */
    public String createErrorMessage() {
        List<String> errorList = new ArrayList<String>();

        if (use) {
            for (SurveyIf surverIf : surveyList) {
                String error = surverIf.createErrorMessage();
                if (!StringUtils.isEmptyTrm(error)) {
                    errorList.add(error);
                }
            }
        }
        // Messages are joined with CRLF. When there are no errors, or when surveys are off, the
        // result is an empty string.
        return org.apache.commons.lang3.StringUtils.join(errorList, "\r\n");
    }

    /**
     * 確認画面に回答欄を表示する
     */
    public void showConfirm() {
        for (SurveyIf surveyIf : surveyList) {
            surveyIf.showConfirm();
        }
    }

    /**
     * 値を追加する
     * @param postJson
     * @throws JSONException
     */
    public void appendSendData(JSONObject postJson) throws JSONException {

        // When surveys are off, postJson gets no survey keys at all.
        if (!use)
            return;

        // The survey's position in surveyList, found by indexOf, is used to read the matching
        // entry in surveyNumbers, so both lists must keep the same order.
        for (SurveyIf surveyIf : surveyList) {
            // The key number is the source index, so survey3's answers go out as survey3 even if
            // survey2 was skipped.
            JSONArray surveyArray = surveyIf.createSendData();

            // 配列に値がセットされる。（ない場合も空が入る）
            postJson.put("survey" + surveyNumbers.get(surveyList.indexOf(surveyIf)), surveyArray);
        }
    }

    public void clearInput() {
        for (SurveyIf surveyIf : surveyList) {
            surveyIf.clearInput();
        }
    }
}
